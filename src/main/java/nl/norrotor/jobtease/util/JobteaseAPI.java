/*
 * Talks to the app's JSON HTTP backend and mirrors the results into the local content provider and
 * the shared ApplicationController. Public methods build a parameter map and a URL from the
 * configured base, send a Volley request through the controller's queue, and in the response
 * callback write rows, update controller state and notify one of four listener interfaces.
 * Authenticated requests carry a user id and token that are re-read from the controller after each
 * login or registration. Table refreshes run in UpdateDBTask, whose successful finish stamps a
 * DBINFO row. File transfers fetch credentials once, cache them and start background tasks that
 * report back here.
 */
package nl.norrotor.jobtease.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.model.Address;
import nl.norrotor.jobtease.model.JobLocation;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.model.Vacancy;
import nl.norrotor.jobtease.util.tasks.DownloadFileTask;
import nl.norrotor.jobtease.util.tasks.GetFacebookProfileImageTask;
import nl.norrotor.jobtease.util.tasks.GetImageFromUrlTask;
import nl.norrotor.jobtease.util.tasks.UpdateDBTask;
import nl.norrotor.jobtease.util.tasks.UpdateTablesTask;
import nl.norrotor.jobtease.util.tasks.UploadMovieTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the event listener of every background task it starts and passes itself to each task,
 * so task results come back through the overrides below before they reach the caller's listeners.
 */
public class JobteaseAPI implements
        UploadMovieTask.UploadMovieTaskEventListener,
        DownloadFileTask.DownloadFileTaskEventListener,
        UpdateTablesTask.UpdateTablesTaskEventListener,
        UpdateDBTask.UpdateDBTaskEventListener,
        GetFacebookProfileImageTask.GetFacebookProfileImageTaskEventListener,
        GetImageFromUrlTask.GetImageFromUrlTaskEventListener {
    /**
     * Per-request timeout applied by setTimeoutAndAddToRequestQueue. The code login, login,
     * Facebook login, registration and forgot-password requests are queued directly and keep
     * Volley's default retry policy instead.
     */
    private static final int TIMEOUT_IN_MILLISEC = 10000;
    private static final String TAG = JobteaseAPI.class.getSimpleName();

    private Context mContext;
    /**
     * Receives the server id of a created or edited tease or vacancy, or -1 when the request or
     * the local save fails. newTease calls it directly when offline, so callers of newTease must
     * provide one.
     */
    private JobteaseAPINewEventListener mNewListener;
    /**
     * General success or failure callback for most requests. onUpdateDBTaskFinish clears it after
     * its first notification for any id other than 9, so an instance reports a table refresh only
     * once; nullListener clears it on demand.
     */
    private JobteaseAPIEventListener mListener;
    /**
     * The upload and download listeners are set only through the constructors that take them, and
     * onUploadFinish and onDownloadFinish call them directly, so a transfer needs the matching
     * listener.
     */
    private JobteaseUploadEventListener mUploadListener;
    private JobteaseDownloadEventListener mDownloadListener;
    private ApplicationController controller;
    private String mApiUrl;
    /**
     * Snapshot of the active user taken at construction. editProfile and newTease compare field
     * values against it and send only what differs; only a quick registration refreshes it.
     */
    private JSONObject mUser;
    private boolean mNewUser;
    /**
     * User id and token passed to every authenticated request. They start from the controller at
     * construction and are re-read after login, Facebook login and registration, so requests
     * queued after a successful login use the new pair.
     */
    private String pnct_id;
    private String pnct_token;

    /**
     * Task handles that updateDatabase and stopTasks cancel when they are non-null.
     */
    private AsyncTask taskCodeVacancies = null;
    private AsyncTask taskTips = null;
    private AsyncTask taskCandSkills = null;
    private AsyncTask taskCandTeases = null;
    private AsyncTask taskCandPitches = null;
    private AsyncTask taskCandProfile = null;
    private AsyncTask taskNewPitchFileName = null;

    /**
     * Forwards the upload result, then requests the pitch list, so the pitches table is refreshed
     * through UpdateDBTask with id 8 whatever the upload result was.
     */
    @Override
    public void onUploadFinish(boolean result, int teaseId) {
        mUploadListener.onUploadFinish(result, teaseId);
        getPitches();
    }

    @Override
    public void onDownloadFinish(boolean result, int taskId) {
        // Forwards a DownloadFileTask result with the task id that downloadFile was given.
        mDownloadListener.onDownloadFinish(result, taskId);
    }

    /**
     * Uploads and downloads share this callback; progress goes to the upload listener when one is
     * set and to the download listener otherwise, never to both.
     */
    @Override
    public void onProgressUpdate(Integer value) {
        if (mUploadListener != null) {
            mUploadListener.onProgressUpdate(value);
        } else if (mDownloadListener != null) {
            mDownloadListener.onProgressUpdate(value);
        }
    }

    @Override
    public void onUpdateTablesTaskFinish(Boolean result) {
        if (result) {
        }
    }

    /**
     * Finish of an UpdateDBTask started by updateDatabase, carrying the id it was given there: 7
     * for code-login vacancies, 8 for pitches, 9 for tips.
     */
    @Override
    public void onUpdateDBTaskFinish(Boolean result, int id) {
        log("onUpdateDBTaskFinish", String.valueOf(id));
        if (mListener != null) {
        }
        // Tips refreshes (id 9) are started from login flows too; they neither notify nor clear
        // the listener. Any other id notifies once and clears it, so later finishes stay silent.
        if (mListener != null && id != 9) {
            mListener.onFinish(result);
            mListener = null;
        }
        // A successful refresh stamps its DBINFO row with the current time. -1 is excluded, and so
        // is 998, the slot that holds the login response instead of a time.
        if (result && id != -1 && id != 998) {
            setUpdated(id);
        }
    }

    /**
     * Result of the Facebook profile image task. The raw bitmap is saved to the profile image
     * path, read back through FileUtil.loadImageFromPath with 300 and 345, saved again and set on
     * the controller. The download listener hears true with task id 7 even when no bitmap arrived.
     */
    @Override
    public void onFinish(Bitmap bmp) {
        if (bmp != null) {
            String newProfileImageFileName = controller.getProfileImagePath();
            FileUtil.saveFile(bmp, newProfileImageFileName);
            Bitmap bitmap = FileUtil.loadImageFromPath(newProfileImageFileName, 300, 345);
            if (bitmap != null) {
                FileUtil.saveFile(bitmap, newProfileImageFileName);
                controller.setUserProfileImage(bitmap);
            }
        }
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadFinish(true, 7);
        }
    }

    @Override
    public void onFinishDownloadImageFromUrl(Bitmap bmp, int taskId) {
        if (bmp != null) {
            mDownloadListener.onDownloadFinish(true, taskId);
        } else {
            mDownloadListener.onDownloadFinish(true, taskId);
        }
    }

    /**
     * The shorter constructors delegate with null for the listeners they omit.
     */
    public JobteaseAPI(Context context, @Nullable JobteaseAPIEventListener listener) {
        this(context, listener, null, null, null);
    }

    public JobteaseAPI(Context context, @Nullable JobteaseAPIEventListener listener, @Nullable JobteaseAPINewEventListener newTeaseListener) {
        this(context, listener, newTeaseListener, null, null);
    }

    public JobteaseAPI(Context context, @Nullable JobteaseAPIEventListener listener, @Nullable JobteaseAPINewEventListener newTeaseListener, @Nullable JobteaseUploadEventListener uploadListener) {
        this(context, listener, newTeaseListener, uploadListener, null);
    }

    /**
     * Reads the API base URL from resources and snapshots the controller's active user, login id
     * and token. Every later URL appends a relative path to mApiUrl without adding a slash, so the
     * base must end with one.
     */
    public JobteaseAPI(Context context, @Nullable JobteaseAPIEventListener listener, @Nullable JobteaseAPINewEventListener newTeaseListener, @Nullable JobteaseUploadEventListener uploadListener, @Nullable JobteaseDownloadEventListener downloadListener) {
        mContext = context;
        mApiUrl = mContext.getResources().getString(R.string.releaseJobteaseApiUrl);
        controller = ApplicationController.getInstance();
        mUser = controller.getActiveUser();
        mNewUser = false;
        pnct_id = String.valueOf(controller.getLoginUserId());
        pnct_token = controller.getUserToken();
        mListener = listener;
        if (newTeaseListener != null) {
            mNewListener = newTeaseListener;
        }
        if (uploadListener != null) {
            mUploadListener = uploadListener;
        }
        if (downloadListener != null) {
            mDownloadListener = downloadListener;
        }
    }

    public void nullListener() {
        mListener = null;
    }

    /**
     * Returns true at the first network in getAllNetworkInfo whose state is CONNECTED. Otherwise
     * it shows the connectivity_no toast and, when boolListener is true and a listener is set,
     * reports false, so callers passing true need no offline path of their own. Callers passing
     * false get only the toast.
     */
    public Boolean isNetworkAvailable(boolean boolListener) {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo[] info = connManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        Toast.makeText(mContext, R.string.connectivity_no, Toast.LENGTH_LONG).show();
        if (boolListener) {
            if (mListener != null) {
                mListener.onFinish(false);
            }
        }

        return false;
    }

    /**
     * Fetches tips only when slot 9's stamp is more than a day old. Example: a stamp 25 hours old
     * is before aDayAgo and starts getOpenDataSets; one 23 hours old does not. A failed fetch
     * leaves the stamp unchanged, so the next call tries again. A stamp that does not parse in the
     * pattern setUpdated(int) writes skips the refresh silently.
     */
    public void retrieveOpenListSets(boolean newUser) {
        mNewUser = newUser;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date aDayAgo = cal.getTime();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastUpdateTips = controller.getLastUpdate(9);
        try {
            Date lastUpdate = df.parse(lastUpdateTips);
            if (lastUpdate.before(aDayAgo)) {
                getOpenDataSets();
            }
        } catch (ParseException ex) {
        }
    }

    /**
     * Starts UpdateDBTask on the thread pool with the content URI, a table id and the server
     * array, passing this for both listener arguments; its finish arrives in onUpdateDBTaskFinish
     * with the same id. Error paths pass a null array so the finish still fires. The given task,
     * when non-null, is cancelled first.
     */
    private void updateDatabase(final Uri contentUri,
                                final int id,
                                final JSONArray response,
                                AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
        new UpdateDBTask(
                mContext,
                id,
                response,
                this,
                this
        )
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentUri);
    }

    /**
     * Cancels each non-null task handle, allowing interruption of a running one.
     */
    public void stopTasks() {
        if (taskCodeVacancies != null) {
            taskCodeVacancies.cancel(true);
        }
        if (taskTips != null) {
            taskTips.cancel(true);
        }
        if (taskCandSkills != null) {
            taskCandSkills.cancel(true);
        }
        if (taskCandTeases != null) {
            taskCandTeases.cancel(true);
        }
        if (taskCandPitches != null) {
            taskCandPitches.cancel(true);
        }
        if (taskCandProfile != null) {
            taskCandProfile.cancel(true);
        }
    }

    /**
     * Error listeners are inner classes so they read mListener when the error arrives: a listener
     * cleared after the request was sent hears nothing. This one reports false and logs the
     * message.
     */
    public class MyDefaultErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (mListener != null) {
                mListener.onFinish(false);
            }
            VolleyLog.e("Error: ", error.getMessage());
        }
    }

    /**
     * A non-empty error message goes to onFinishWithToast so the caller can show it; a null or
     * empty message falls back to onFinish(false).
     */
    public class MyDefaultErrorWithToastListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (mListener != null) {
                if (error.getMessage() == null || error.getMessage().isEmpty()) {
                    mListener.onFinish(false);
                } else {
                    mListener.onFinishWithToast(false, error.getMessage());
                }
            }
            VolleyLog.e("Error: ", error.getMessage());
        }
    }

    /**
     * Only logs. Used for background credential fetches and for the profile edit that newTease
     * sends, so those failures never reach the caller.
     */
    public class MyDefaultErrorWithoutListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.e("Error: ", error.getMessage());
        }
    }

    /**
     * Runs after a successful publish request with the map publish built, whose id and publish
     * entries are Integers; the casts unbox them, so both must be present. The listener hears true
     * only when the provider reports at least one updated row.
     */
    private void savePublishObject(HashMap params, Uri uri) {
        ContentValues newValues = new ContentValues();
        newValues.put("published", (int) params.get("publish"));
        int updatedCount = mContext.getContentResolver().update(
                uri,
                newValues,
                "_id=" + String.valueOf((int) params.get("id")), null);
        if (mListener != null) {
            if (updatedCount > 0) {
                mListener.onFinish(true);
            } else {
                mListener.onFinish(false);
            }
        }
    }

    /**
     * Deletes the tease row by id. The listener hears true only when a row was deleted and
     * controller.deleteTease, evaluated after that, also returns true.
     */
    private void deleteTease(HashMap params) {
        int deletedCount = mContext.getContentResolver().delete(
                JobteaseContentProvider.TEASES_URI,
                "_id=" + String.valueOf((int) params.get("id")), null);
        if (mListener != null) {
            if (deletedCount > 0 && controller.deleteTease((int) params.get("id"))) {
                mListener.onFinish(true);
            } else {
                mListener.onFinish(false);
            }
        }
    }

    /**
     * Saves a created or edited tease locally after the server accepted it. params is the map
     * newTease sent, so its value types are the ones built there.
     */
    public void saveTease(JSONObject response, HashMap params, Boolean update) {
        try {
            // An edit takes the id from params. A create takes response "id" as a numeric string,
            // else "tease_id" as an int, else keeps -1, and resets controller.openTeaseId so the
            // write below runs. For an edit, rows are written only if openTeaseId is already -1;
            // the new-listener hears the id either way.
            int id = -1;
            if (update && params.containsKey("id")) {
                id = (int) params.get("id");
            } else {
                if (response.has("id")) {
                    id = Integer.parseInt(response.getString("id"));
                } else if (response.has("tease_id")) {
                    id = response.getInt("tease_id");
                }
                controller.openTeaseId = -1;
            }

            if (controller.openTeaseId == -1) {
                ContentValues newValues = new ContentValues();
                newValues.put("_id", id);
                // These keys must be present with these types: Integers for the four flags and
                // ids, JSONArrays for function_ids and skill_ids, and values with toString for the
                // rest. The catch covers only JSONException.
                newValues.put("fullyshared", (int) params.get("fullyshared"));
                newValues.put("published", (int) params.get("published"));
                newValues.put("contracttype_id", (int) params.get("contracttype_id"));
                newValues.put("sector_id", (int) params.get("sector_id"));
                newValues.put("function_ids", ((JSONArray) params.get("function_ids")).toString());
                newValues.put("skill_ids", ((JSONArray) params.get("skill_ids")).toString());
                JSONArray availablesArray = new JSONArray("[]");
                // availables may arrive as an empty string instead of an array; an empty JSON
                // array is then stored.
                if (!params.get("availables").equals("")) {
                    availablesArray = (JSONArray) params.get("availables");
                }
                newValues.put("availables", availablesArray.toString());
                newValues.put("available_note", params.get("available_note").toString());
                if (params.containsKey("pitch_id")) {
                    newValues.put("pitch_id", (int) params.get("pitch_id"));
                    if (params.containsKey("pitch_url")) {
                        newValues.put("pitch_url", params.get("pitch_url").toString());
                    }
                }
                // An open tease stores company_email; a code tease stores code and, when present,
                // company_name in the company column; any other type stores neither.
                if (params.containsKey("tease_type")) {
                    newValues.put("tease_type", params.get("tease_type").toString());
                    if (params.get("tease_type").toString().equals("open")) {
                        newValues.put("company_email", params.get("company_email").toString());
                    } else if (params.get("tease_type").toString().equals("code")) {
                        newValues.put("code", params.get("code").toString());
                        if (params.containsKey("company_name")) {
                            newValues.put("company", params.get("company_name").toString());
                        }
                    }
                }
                // newId holds the update's row count, not an id. A create never updates, so it
                // stays 0 and inserts; an edit whose local row is gone also inserts. Example:
                // editing tease 42 with no local row updates 0 rows and inserts a row with _id 42.
                int newId = 0;
                if (update) {
                    newId = mContext.getContentResolver().update(
                            JobteaseContentProvider.TEASES_URI,
                            newValues,
                            "_id=" + id, null);
                }
                if (newId < 1) {//new
                    newValues.put("_id", id);
                    mContext.getContentResolver().insert(
                            JobteaseContentProvider.TEASES_URI,
                            newValues);
                }

                // Regions live in their own table keyed by the tease id. An edit deletes the old
                // ones first so the stored set matches what was sent; a create only appends.
                // newTease sends radius as a string, and getInt coerces it, for example "10" to
                // 10.
                JSONArray regions = (JSONArray) params.get("regions");
                if (update) {
                    mContext.getContentResolver().delete(
                            JobteaseContentProvider.REGIONS_URI,
                            "_id=" + id, null);
                }
                for (int i = 0; i < regions.length(); i++) {
                    JSONObject region = regions.getJSONObject(i);
                    ContentValues newRegionValues = new ContentValues();
                    newRegionValues.put("_id", id);
                    newRegionValues.put("latitude", region.getDouble("latitude"));
                    newRegionValues.put("longitude", region.getDouble("longitude"));
                    newRegionValues.put("locality", region.getString("locality"));
                    newRegionValues.put("radius", region.getInt("radius"));
                    mContext.getContentResolver().insert(
                            JobteaseContentProvider.REGIONS_URI,
                            newRegionValues);
                }
                // Only a create stamps slot 6, with the server's updated_at; a response without
                // that field stamps nothing.
                if (!update && response.has("updated_at")) {
                    setUpdated(6, response.getString("updated_at"), true);
                }
            }

            // The new-listener gets the resolved id, which is -1 when neither id field was
            // present. A JSON error part-way reports -1 after any rows already written.
            if (mNewListener != null) {
                mNewListener.onFinish(id);
            }
        } catch (JSONException e) {
            if (mNewListener != null) {
                mNewListener.onFinish(-1);
            }
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as deleteTease, for the vacancies table and controller.deleteVacancy.
     */
    private void deleteVacancy(HashMap params) {
        int deletedCount = mContext.getContentResolver().delete(
                JobteaseContentProvider.VACANCIES_URI,
                "_id=" + String.valueOf((int) params.get("id")), null);
        if (mListener != null) {
            if (deletedCount > 0 && controller.deleteVacancy((int) params.get("id"))) {
                mListener.onFinish(true);
            } else {
                mListener.onFinish(false);
            }
        }
    }

    /**
     * Saves a vacancy after the server accepted it; params is the map that was sent. The id is
     * resolved as in saveTease but with "vacancy_id" and no openTeaseId gate, so the rows are
     * always written.
     */
    public void saveVacancy(JSONObject response, HashMap params, Boolean update) {
        int id = -1;
        try {
            if (update && params.containsKey("id")) {//edit
                id = (int) params.get("id");
            } else if (response.has("id")) {//new
                id = Integer.parseInt(response.getString("id"));
            } else if (response.has("vacancy_id")) {//new
                id = response.getInt("vacancy_id");
            }

            ContentValues newValues = new ContentValues();
            newValues.put("_id", id);
            newValues.put("published", (int) params.get("published"));
            newValues.put("contracttype_id", (int) params.get("contracttype_id"));
            newValues.put("minimum_age", (int) params.get("minimum_age"));
            newValues.put("highesteducation_id", (int) params.get("highesteducation_id"));
            newValues.put("currenteducation_id", (int) params.get("currenteducation_id"));
            newValues.put("sector_id", (int) params.get("sector_id"));
            // Unlike teases, function_ids must already be a String here, while skill_ids is a
            // JSONArray.
            newValues.put("function_ids", (String) params.get("function_ids"));
            newValues.put("skill_ids", ((JSONArray) params.get("skill_ids")).toString());

            // Same upsert as saveTease: an update count below 1 leads to an insert.
            int newId = 0;
            if (update) {
                newId = mContext.getContentResolver().update(
                        JobteaseContentProvider.VACANCIES_URI,
                        newValues,
                        "_id=" + id, null);
            }
            if (newId < 1) {//new
                newValues.put("_id", id);
                mContext.getContentResolver().insert(
                        JobteaseContentProvider.VACANCIES_URI,
                        newValues);
            }

            // Addresses are replaced on both create and edit by deleting every row with this id
            // first. Each address needs all six fields, or the JSON error ends the save with -1.
            JSONArray addresses = (JSONArray) params.get("addresses");
            mContext.getContentResolver().delete(
                    JobteaseContentProvider.ADDRESSES_URI,
                    "_id=" + id, null);
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.getJSONObject(i);
                ContentValues newAddressValues = new ContentValues();
                newAddressValues.put("_id", id);
                newAddressValues.put("street", address.getString("street"));
                newAddressValues.put("house_number", address.getString("house_number"));
                newAddressValues.put("zip_code", address.getString("zip_code"));
                newAddressValues.put("city", address.getString("city"));
                newAddressValues.put("latitude", address.getDouble("latitude"));
                newAddressValues.put("longitude", address.getDouble("longitude"));
                mContext.getContentResolver().insert(
                        JobteaseContentProvider.ADDRESSES_URI,
                        newAddressValues);
            }
            // A create stamps slot 7 and requires updated_at. This runs after the rows are
            // written, so a response without it leaves them saved but reports -1.
            if (!update) {
                setUpdated(7, response.getString("updated_at"), true);
            }
            if (mNewListener != null) {
                mNewListener.onFinish(id);
            }
        } catch (JSONException e) {
            if (mNewListener != null) {
                mNewListener.onFinish(-1);
            }
        }
    }

    /**
     * Stamps the current local time in the same pattern retrieveOpenListSets parses.
     */
    private void setUpdated(int id) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastUpdate = df.format(new Date());

        setUpdated(id, lastUpdate, true);
    }

    /**
     * Stores a value in the description column of DBINFO row _id equal to id. For 998 and 999 the
     * value is a JSON string, the login response or the active user. The controller copy is
     * updated only when exactly one row changed, with 998 mapped to controller slot 10, 999 to
     * slot 11 and any other id to itself.
     */
    public void setUpdated(int id, String date, boolean doListen) {
        log("setUpdated", id + "_" + date);
        ContentValues newValues = new ContentValues();
        newValues.put("description", date);

        int result = mContext.getContentResolver().update(
                JobteaseContentProvider.DBINFO_URI,
                newValues,
                "_id = " + id, null);
        if (result == 1) {
            if (id == 998) {
                controller.setLastUpdate(10, date);
            } else if (id == 999) {
                controller.setLastUpdate(11, date);
            } else {
                controller.setLastUpdate(id, date);
            }
        }
        // Only id 999 can notify here; every explicit 999 call in this class passes doListen false
        // and notifies on its own.
        if (id == 999 && doListen) {
            if (mListener != null) {
                mListener.onFinish(true);
            }
        }
    }

    /**
     * For a new user, tips are checked and list tables 1 and 4 are refreshed without credentials
     * before the code lookup. The code is appended to the URL path as given.
     */
    public void loginCode(String code, boolean isNewUser) {
        if (isNetworkAvailable(true)) {
            if (isNewUser) {
                retrieveOpenListSets(true);
                JobteaseUtil.updateListTable(Arrays.asList(1, 4), mContext, 1,"","",
                        controller.getLastUpdate(4), true, false, this);

            }

            String url = mApiUrl + "company/vacancies/" + code;
            HashMap<String, String> params = new HashMap<>();
            loginCode(url, isNewUser, params);
        }
    }

    /**
     * The type is lowercased for the server, but the response handler compares the original
     * against "Candidate" and "Company", so callers must pass exactly those spellings or every
     * login reports false.
     */
    public void login(String email, String password, String type) {
        if (isNetworkAvailable(true)) {
            String url = mApiUrl + "user/login";

            HashMap<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", password);
            params.put("user_type", type.toLowerCase());
            params = setDeviceInfo(params);
            login(url, params, type);
        }
    }

    /**
     * No connectivity check here; an offline attempt ends in the request's error listener.
     */
    public void loginFacebook(String email, String firstname, String lastname, String facebook) {
        String url = mApiUrl + "candidate/facebook";

        HashMap<String, String> params = new HashMap<>();
        params.put("facebook", facebook);
        params.put("firstname", firstname);
        params.put("lastname", lastname);
        params.put("email", email);
        params = setDeviceInfo(params);
        loginFacebook(url, params);
    }

    /**
     * Makes no request; it only reports whether a network is up and a user is active. Offline
     * shows the toast and reports false once.
     */
    public void update() {
        if (isNetworkAvailable(false) && controller.getActiveUser() != null) {
            if (mListener != null) {
                mListener.onFinish(true);
            }
        } else {
            if (mListener != null) {
                mListener.onFinish(false);
            }
        }
    }

    /**
     * No connectivity check; the request uses the stored id and token and the ten-second timeout
     * policy.
     */
    public void changePassword(String password, String passwordNew, String passwordNew2) {
        String url = mApiUrl + "user/password";
        HashMap<String, String> params = new HashMap<>();
        params.put("current_password", password);
        params.put("new_password", passwordNew);
        params.put("password_confirmation", passwordNew2);
        changePassword(url, params);
    }

    /**
     * A non-empty company name registers a company and sends the name; an empty one registers a
     * candidate, so companyname must not be null. register then stores the response as the
     * logged-in user.
     */
    public void register(String email, String firstname, String lastname, String companyname, String password, String passwordConfirm) {
        if (isNetworkAvailable(true)) {
            String url = mApiUrl + "user/register";

            HashMap<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("firstname", firstname);
            params.put("lastname", lastname);
            params.put("password", password);
            params.put("password_confirm", passwordConfirm);
            if (!companyname.isEmpty()) {
                params.put("user_type", "company");
                params.put("company_name", companyname);
            } else {
                params.put("user_type", "candidate");
            }

            params = setDeviceInfo(params);
            register(url, params);
        }
    }

    /**
     * Quick registration sends no password and adds phone only when it is non-empty. register
     * recognises this URL, refreshes mUser and skips the list-table refresh.
     */
    public void quickRegister(String firstname, String lastname, String email, String phone) {
        if (isNetworkAvailable(true)) {
            String url = mApiUrl + "user/quick_register";

            HashMap<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("firstname", firstname);
            params.put("lastname", lastname);
            if (!phone.isEmpty()) {
                params.put("phone", phone);
            }
            params.put("user_type", "candidate");

            params = setDeviceInfo(params);
            register(url, params);
        }
    }

    /**
     * Adds five device keys to the given map and returns that same map.
     */
    private HashMap<String, String> setDeviceInfo(HashMap<String, String> params) {
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_token", controller.deviceToken);
        params.put("os", "Android");
        params.put("device", getDeviceName());
        params.put("arn", controller.arn);

        return params;
    }

    /**
     * Avoids repeating the maker when the model already starts with it; the check is
     * case-sensitive. Example: maker "acme" with model "acme X1" gives "Acme X1"; maker "acme"
     * with model "Z2" gives "Acme Z2".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Sends only fields that differ from the mUser snapshot, plus availables when asked. An
     * unchanged form with availables false sends nothing and reports true at once. mUser must hold
     * each compared key, or the JSON error reports false. Birthdate is compared against the
     * controller instead, and an empty birthdate or company name is never sent.
     */
    public void editProfile(String firstname, String lastname, String email, String phone, Boolean notifications, String birthdate, final String companyname, File profilePicture, boolean availables) {
        if (isNetworkAvailable(true)) {
            String url = mApiUrl + "user/edit";
            final HashMap<String, String> params = new HashMap<>();
            if (availables) {
                params.put("availables", controller.getAvailables().toString());
                params.put("available_note", controller.getAvailableNote());
            }
            try {
                if (!mUser.getString("firstname").equals(firstname)) {
                    params.put("firstname", firstname);
                }
                if (!mUser.getString("lastname").equals(lastname)) {
                    params.put("lastname", lastname);
                }
                if (!mUser.getString("email").equals(email)) {
                    params.put("email", email);
                }
                if (!mUser.getString("phone").equals(phone)) {
                    params.put("phone", phone);
                }
                // Notifications true is sent and compared as "0", false as "1".
                if (!mUser.getString("notifications").equals(notifications ? "0" : "1")) {
                    params.put("notifications", notifications ? "0" : "1");
                }
                if (!birthdate.isEmpty() && !controller.getUserBirthdate().equals(birthdate)) {
                    params.put("birthdate", birthdate);
                }
                if (!companyname.isEmpty() && !mUser.getString("company_name").equals(companyname)) {
                    params.put("company_name", companyname);
                }
                // A new picture adds the storage fields; the file name is "user-", the user id and
                // the picture's extension. Example: id 12 and a picture named photo.jpg give
                // user-12.jpg.
                if (profilePicture != null) {
                    String id = mUser.getString("id");
                    params.put("path", "profile/");
                    params.put("bucket", mContext.getResources().getString(R.string.releaseProfileImageBucket));
                    params.put("file", "user-" + id + profilePicture.getName().substring(profilePicture.getName().lastIndexOf(".")));
                    params.put("id", id);
                }
                if (params.isEmpty()) {
                    if (mListener != null) {
                        mListener.onFinish(true);
                    }
                } else {
                    editProfile(url, params, profilePicture, true);
                }
            } catch (JSONException e) {
                if (mListener != null) {
                    mListener.onFinish(false);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * The path is relative to the API base. The success handler picks the table by whether the
     * full URL contains "/tease/" or "/vacancy/", so the path must include one of those segments
     * for anything to be saved. The publish flag is sent as 1 or 0.
     */
    public void publish(String url, int id, boolean setPublished) {
        if (isNetworkAvailable(false)) {
            url = mApiUrl + url;
            HashMap<String, Integer> params = new HashMap<>();
            params.put("id", id);
            params.put("publish", (setPublished ? 1 : 0));
            publish(url, params);
        }
    }

    /**
     * No connectivity check; on success the local row is deleted, with the table chosen by URL as
     * in publish.
     */
    public void archive(String url, int id) {
        url = mApiUrl + url;
        HashMap<String, Integer> params = new HashMap<>();
        params.put("id", id);
        archive(url, params);
    }

    /**
     * Offline, the new-listener hears -1 directly. Online, a profile edit and the tease request
     * are both queued and run independently of each other.
     */
    public void newTease(int teaseId, String email, String phone, boolean afterQuickRegister) {
        if (!isNetworkAvailable(false)) {
            mNewListener.onFinish(-1);
        } else {
            HashMap<String, String> params = new HashMap<>();
            String url = mApiUrl + "user/edit";
            // Email and phone go to the profile edit only when they differ from mUser. A missing
            // key only logs, and whatever was added before the error is still sent.
            try {
                String currUserEmail = mUser.getString("email");
                String currUserPhone = mUser.getString("phone");
                if (!currUserEmail.equals(email) || !currUserPhone.equals(phone)) {
                    if (!currUserEmail.equals(email)) {
                        params.put("email", email);
                    }
                    if (!currUserPhone.equals(phone)) {
                        params.put("phone", phone);
                    }
                }
                // Availables go with the profile when mUser has none or holds the all-zero grid
                // literal of seven rows of three.
                if (!mUser.has("availables") || mUser.getString("availables").equals("[[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0]]")) {
                    params.put("availables", controller.getAvailables().toString());
                    params.put("available_note", controller.getAvailableNote());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The profile edit runs with doListen false, so its result never reaches mListener and
            // its errors are only logged.
            if (!params.isEmpty()) {
                editProfile(url, params, null, false);
            }
            
            url = mApiUrl + "tease";
            Tease tease = controller.getTease();
            HashMap<String, Object> teaseParams = new HashMap<>();
            // teaseId -1 creates a tease, always unpublished; any other id edits it at tease/edit
            // and keeps its current published flag. File.separator serves as the URL slash here.
            if (teaseId != -1) {
                url = url.concat(File.separator).concat("edit");
                teaseParams.put("id", teaseId);
                teaseParams.put("published", tease.isPublished() ? 1 : 0);
            } else {
                teaseParams.put("published", 0);
            }
            teaseParams.put("fullyshared", tease.isFullyShared() ? 1 : 0);
            teaseParams.put("birthdate", controller.getUserBirthdate());
            teaseParams.put("highesteducation_id", tease.getHighestEducationId());
            if (tease.getCurrentEducationId() > 0) {
                teaseParams.put("currenteducation_id", tease.getCurrentEducationId());
            }
            // Non-code teases take contract type, sector, functions and regions from the tease
            // itself; each region's radius is sent as a string.
            if (!tease.getTeaseType().equals("code")) {
                teaseParams.put("contracttype_id", tease.getJobTypeId());
                teaseParams.put("sector_id", tease.getJobSectorId());
                JSONArray functionArray = new JSONArray(tease.getJobFunctions());
                teaseParams.put("function_ids", functionArray);
                JSONArray regionArray = new JSONArray();
                for (JobLocation region : tease.getJobLocations()) {
                    HashMap<String, Object> regionParams = new HashMap<>();
                    regionParams.put("latitude", region.latitude);
                    regionParams.put("longitude", region.longitude);
                    regionParams.put("locality", region.locality);
                    regionParams.put("radius", String.valueOf(region.radius));
                    regionArray.put(new JSONObject(regionParams));
                }
                teaseParams.put("regions", regionArray);
            } else {
                Vacancy vacancy = controller.getCurrentVacancy();
                teaseParams.put("contracttype_id", vacancy.getJobTypeId());
                teaseParams.put("sector_id", vacancy.getJobSectorId());
                try {
                    JSONArray array = controller.getCodeUser().getJSONArray("vacancies");
                    JSONArray newArray = new JSONArray();
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject object = (JSONObject) array.get(j);
                        if (controller.getVacancyId() == object.getInt("id")) {
                            JSONArray functions = object.getJSONArray("functions");
                            for (int h = 0; h < functions.length(); h++) {
                                JSONObject function = (JSONObject) functions.get(h);
                                newArray.put(function.getInt("id"));
                            }
                        }
                    }
                    teaseParams.put("function_ids", newArray);
                }
                catch (JSONException e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                // Each vacancy address becomes a region with a fixed radius "10" and a locality of
                // street and city joined by a comma.
                JSONArray regionArray = new JSONArray();
                for (Address address : vacancy.getJobLocations()){
                    HashMap<String, Object> regionParams = new HashMap<>();
                    regionParams.put("latitude", address.latitude);
                    regionParams.put("longitude", address.longitude);
                    regionParams.put("locality", String.format("%s, %s", address.street, address.city));
                    regionParams.put("radius", "10");
                    regionArray.put(new JSONObject(regionParams));
                }
                teaseParams.put("regions", regionArray);
            }
            JSONArray skillArray = new JSONArray(tease.getJobSkills());
            teaseParams.put("skill_ids", skillArray);
            teaseParams.put("availables", controller.getAvailables());
            teaseParams.put("available_note", controller.getAvailableNote());
            File pitchThumbnail = null;
            // A pitch is attached only when the tease has a pitch URL. A negative pitch id falls
            // back to the controller's, and the controller's video URL is rewritten for the chosen
            // id. Example: controller pitch 5, tease pitch 8, and a URL ending pitch-5.mp4 becomes
            // one ending pitch-8.mp4. The local thumbnail for that id goes with the request.
            if (!tease.getPitchUrl().isEmpty()) {
                int pitchId = tease.getPitchId();
                if (pitchId < 0) {
                    pitchId = controller.getPitchId();
                }
                pitchThumbnail = new File(controller.getPitchImagePath(pitchId));
                teaseParams.put("pitch_id", pitchId);
                teaseParams.put("pitch_url", controller.getPitchVideoUrl().replace("-" + controller.getPitchId(), "-" + pitchId));
            }
            teaseParams.put("tease_type", tease.getTeaseType());
            // These type-specific fields mirror what saveTease stores; a code tease also sends the
            // vacancy id.
            if (tease.getTeaseType().equals("open")) {
                teaseParams.put("company_email", tease.getCompValue());
            } else if (tease.getTeaseType().equals("code")) {
                teaseParams.put("code", tease.getCompValue());
                teaseParams.put("company_name", tease.getCompName());
                teaseParams.put("vacancy_id", controller.getVacancyId());
            }
            newTease(url, teaseParams, pitchThumbnail, afterQuickRegister);
        }
    }

    //--------------------------------------------------------------------------------------------//
    //OPEN LIST SETS
    //--------------------------------------------------------------------------------------------//
    private void getOpenDataSets() {
        // urls and uris are parallel arrays; each response is fed to UpdateDBTask with id 9. On
        // error a null array is still passed, so the finish callback runs either way.
        String[] urls = {"tease/tips"};
        Uri[] uris = {JobteaseContentProvider.TIPS_URI};
        for (int u = 0; u < urls.length; u++) {
            final Uri contentUri = uris[u];
            log("getOpenDataSets", mApiUrl + urls[u]);
            JsonArrayRequest req = new JsonArrayRequest(mApiUrl + urls[u],
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            updateDatabase(contentUri, 9, response, taskTips);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    updateDatabase(contentUri, 9, null, taskTips);
                    VolleyLog.e("Error: ", error.getMessage());
                }
            });
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    //--------------------------------------------------------------------------------------------//
    //USER METHODS
    //--------------------------------------------------------------------------------------------//
    private void loginCode(String url, final boolean isNewUser, final HashMap params) {
        log("loginCode", url);
        JsonObjectRequest req = new JsonObjectRequest(
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            updateDatabase(JobteaseContentProvider.VACANCIES_URI, 7, response.getJSONArray("vacancies"), taskCodeVacancies);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        controller.setCodeUser(response);

                        // Without an active user, the new-pitch table is reset to one placeholder
                        // row with id -999 and a matching video path.
                        if (controller.getActiveUser() == null) {
                            mContext.getContentResolver().delete(
                                    JobteaseContentProvider.NEWPITCH_URI,
                                    null, null);

                            ContentValues newValues = new ContentValues();
                            newValues.put("_id", -999);
                            newValues.put("url_video", "jobtease-watch/pitch--999.mp4");
                            mContext.getContentResolver().insert(JobteaseContentProvider.NEWPITCH_URI, newValues);
                        }
                    }
                },
                new MyDefaultErrorListener()
        );
        controller.addToRequestQueue(req);
    }

    /**
     * The response counts as a valid login only when it has birthdate for "Candidate" or
     * company_name for "Company"; anything else reports false. A valid one is stored in slot 998
     * and as both the login and the active user.
     */
    private void login(String url, final HashMap params, final String type) {
        log("login", url);
        JsonObjectRequest req = new JsonObjectRequest(
                url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (type.equals("Candidate") && response.has("birthdate")) {
                            setUpdated(998, response.toString(), true);
                            controller.setLoginUser(response);
                            controller.setActiveUser(response);
                        } else if (type.equals("Company") && response.has("company_name")) {
                            setUpdated(998, response.toString(), true);
                            controller.setLoginUser(response);
                            controller.setActiveUser(response);
                        } else {
                            if (mListener != null) {
                                mListener.onFinish(false);
                            }
                            return;
                        }
                        // The id and token must be re-read before the credentialed refresh of
                        // tables 0, 2 and 3; tables 1 and 4 are refreshed without credentials and
                        // the tips check runs last. mListener is not called here on success.
                        pnct_id = String.valueOf(controller.getLoginUserId());
                        pnct_token = controller.getUserToken();
                        JobteaseUtil.updateListTable(Arrays.asList(1, 4), mContext, 1, "", "",
                                controller.getLastUpdate(4), true, false, JobteaseAPI.this);
                        JobteaseUtil.updateListTable(Arrays.asList(0, 2, 3), mContext, 0, pnct_id, pnct_token,
                                controller.getLastUpdate(0), true, true, JobteaseAPI.this);
                        retrieveOpenListSets(false);
                    }
                },
                new MyDefaultErrorListener()
        );
        controller.addToRequestQueue(req);
    }

    /**
     * Unlike login, any successful response is accepted as the user. The credentials are re-read
     * and both list-table groups refreshed before the image check.
     */
    private void loginFacebook(String url, final HashMap params) {
        log("loginFacebook", url);
        JsonObjectRequest req = new JsonObjectRequest(
                url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setUpdated(998, response.toString(), true);
                        controller.setLoginUser(response);
                        controller.setActiveUser(response);
                        pnct_id = String.valueOf(controller.getLoginUserId());
                        pnct_token = controller.getUserToken();
                        JobteaseUtil.updateListTable(Arrays.asList(1, 4), mContext, 1, "", "",
                                controller.getLastUpdate(4), true, false, JobteaseAPI.this);
                        JobteaseUtil.updateListTable(Arrays.asList(0, 2, 3), mContext, 0, pnct_id, pnct_token,
                                controller.getLastUpdate(0), true, true, JobteaseAPI.this);
                        try {
                            // A missing or JSON null "image" fetches the Facebook image. Any other
                            // value that is not a JSON object makes getJSONObject throw and the
                            // listener gets false.
                            if (response.isNull("image") || response.getJSONObject("image") == null) {
                                getFacebookImage(params.get("facebook").toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mListener != null) {
                                mListener.onFinish(false);
                            }
                        }
                    }
                },
                new MyDefaultErrorListener()
        );
        controller.addToRequestQueue(req);
    }

    /**
     * The bitmap comes back through onFinish(Bitmap), which saves it as the profile image.
     */
    private void getFacebookImage(String facebook) {
        new GetFacebookProfileImageTask(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, facebook);
    }

    /**
     * Task id -1 marks this download; its result reaches onFinishDownloadImageFromUrl with -1.
     */
    public void getImageFromUrl(String url, String path) {
        new GetImageFromUrlTask(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, -1, path);
    }

    /**
     * Sends the caller's map without credentials and with Volley's default retry policy; any
     * response counts as success.
     */
    public void forgotPassword(final HashMap params) {
        if (isNetworkAvailable(false)) {
            String url = mApiUrl + "user/forgot_password";
            log("forgotPassword", url);
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    null,
                    null,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            controller.addToRequestQueue(req);
        }
    }

    /**
     * Password change with the stored credentials. On error the listener hears false first; a
     * cause message equal to "Received authentication challenge is null" also toasts the
     * wrong-password string.
     */
    private void changePassword(String url, final HashMap params) {
        log("changePassword", url);
        JsonObjectRequest req = new MyJsonObjectRequest(
                url,
                pnct_id,
                pnct_token,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mListener != null) {
                            mListener.onFinish(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mListener != null) {
                            mListener.onFinish(false);
                        }
                        if (error != null
                                && error.getCause() != null
                                && error.getCause().getMessage() != null) {
                            if (error.getCause().getMessage().equals("Received authentication challenge is null")) {
                                displayMessage(mContext.getResources().getString(R.string.failure_password_wrong));
                            }
                        } else {
                            VolleyLog.e("Error: ", error.getMessage());
                        }
                    }
                }
        );
        setTimeoutAndAddToRequestQueue(req);
    }

    /**
     * Shared by full and quick registration, told apart by URL. The response becomes the login and
     * active user and is stored in slot 998, and the active user in slot 999. The listener hears
     * true at the end without waiting for any list refresh; failures reach it through the toast
     * error listener.
     */
    private void register(final String url, final HashMap params) {
        log("register", url);
        final JobteaseAPI api = this;
        JsonObjectRequest req = new MyJsonObjectRequest(
                url,
                null,
                null,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setUpdated(998, response.toString(), true);
                        controller.setLoginUser(response);
                        controller.setActiveUser(response);
                        setUpdated(999, controller.getActiveUser().toString(), false);
                        // Only a quick registration refreshes mUser, so a following newTease
                        // compares email and phone against the new user. Quick registration also
                        // skips the list-table and tips refresh.
                        if (url.equals(mApiUrl + "user/quick_register")) {
                            mUser = controller.getActiveUser();
                        }
                        pnct_id = String.valueOf(controller.getLoginUserId());
                        pnct_token = controller.getUserToken();
                        if (!url.equals(mApiUrl + "user/quick_register")) {
                            JobteaseUtil.updateListTable(Arrays.asList(1, 4), mContext, 1, "", "",
                                    controller.getLastUpdate(4), true, false, api);
                            JobteaseUtil.updateListTable(Arrays.asList(0, 2, 3), mContext, 0, pnct_id, pnct_token,
                                    controller.getLastUpdate(0), true, false, api);
                            retrieveOpenListSets(false);
                        }
                        if (mListener != null) {
                            mListener.onFinish(true);
                        }
                    }
                },
                new MyDefaultErrorWithToastListener()
        );
        controller.addToRequestQueue(req);
    }

    /**
     * doListen selects the error listener and whether success notifies mListener; newTease passes
     * false. updateParams is the caller's map itself, so the image entry added on success also
     * lands in the map the caller passed.
     */
    private void editProfile (String url, final HashMap params, File profilePicture, final Boolean doListen) {
        log("editProfile", url);
        log("params", params.toString());
        final HashMap updateParams = params;
        Response.ErrorListener listener;
        if (doListen) {
            listener = new MyDefaultErrorWithToastListener();
        } else {
            listener = new MyDefaultErrorWithoutListener();
        }
        JsonObjectRequest req;
        if (profilePicture != null) {
            // With a picture, a multipart request sends the file under "image". On success the
            // cached user's image object is built from the bucket, path and file values that were
            // sent, not from the response; then every sent field is merged into the active user
            // and slot 999 is rewritten.
            req = new MyMultiPartJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    profilePicture,
                    "image",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JSONObject imageObject = new JSONObject();
                            try {
                                imageObject.put("bucket_name", updateParams.get("bucket"));
                                imageObject.put("path", updateParams.get("path"));
                                imageObject.put("file_name", updateParams.get("file"));
                            } catch (JSONException e) {
                            }
                            updateParams.put("image", imageObject);
                            controller.updateActiveUser(updateParams);
                            setUpdated(999, controller.getActiveUser().toString(), false);
                            if (doListen && mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    listener);
        } else {
            req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Without a picture, the sent fields are merged into the active user
                            // in the same way.
                            controller.updateActiveUser(updateParams);
                            setUpdated(999, controller.getActiveUser().toString(), false);
                            if (doListen && mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    listener);
        }
        setTimeoutAndAddToRequestQueue(req);
    }


    /**
     * A non-null array replaces the controller's skills with those entries that read as
     * non-negative ints; unreadable entries are skipped. A null array sends the skills the
     * controller already holds.
     */
    public void updateUserSkills(JSONArray skillsArray) {
        if (skillsArray != null) {
            controller.clearUserSkills();
            int skillid;
            for (int i = 0; i < skillsArray.length(); i++) {
                skillid = -1;
                try {
                    skillid = skillsArray.getInt(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (skillid > -1) {
                    controller.addUserSkill(skillid);
                }
            }
        }
        if (isNetworkAvailable(true)) {
            final SparseArray userSkills = controller.getUserSkills();
            // The keys are joined by hand into JSON array text, which is sent as a string value.
            // Example: keys 3 and 7 give "[3,7]"; no skills give "[]".
            String jsonString = "[";
            if (userSkills != null) {
                for (int i = 0; i < userSkills.size(); i++) {
                    int id = userSkills.keyAt(i);
                    jsonString += String.valueOf(id) + ",";
                }
            }
            if (jsonString.endsWith(",")) {
                jsonString = jsonString.substring(0, jsonString.length() - 1);
            }
            jsonString += "]";
            String url = mApiUrl + "candidate/skills";
            HashMap<String, String> params = new HashMap<>();
            params.put("skill_ids", jsonString);
            log("updateUserSkills", url);
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // On success the user-skills table is rebuilt from the same
                            // SparseArray that was sent, and slot 5 is stamped with the server's
                            // updated_at. A response without it reports false after the rows were
                            // written.
                            mContext.getContentResolver().delete(
                                    JobteaseContentProvider.USERSKILLS_URI,
                                    null, null);

                            for (int i = 0; i < userSkills.size(); i++) {
                                ContentValues newValues = new ContentValues();
                                newValues.put("description", (String) userSkills.valueAt(i));
                                newValues.put("_id", userSkills.keyAt(i));
                                mContext.getContentResolver().insert(JobteaseContentProvider.USERSKILLS_URI, newValues);
                            }
                            try {
                                setUpdated(5, response.getString("updated_at"), true);
                                if (mListener != null) {
                                    mListener.onFinish(true);
                                }
                            } catch (JSONException e) {
                                if (mListener != null) {
                                    mListener.onFinish(false);
                                }
                                e.printStackTrace();
                            }

                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }


    /**
     * Asks the server for a new pitch slot. The new-pitch table is cleared before the response is
     * parsed, so a response missing video or id leaves it empty and reports false.
     */
    public void retrievePitchFileName() {
        if (isNetworkAvailable(false)) {
            final Uri contentUri = JobteaseContentProvider.NEWPITCH_URI;

            String url = mApiUrl + "pitch/new";
            log("retrievePitchFileName", url);
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            mContext.getContentResolver().delete(
                                    contentUri,
                                    null, null);

                            ContentValues newValues = new ContentValues();
                            try {
                                // The stored video URL is the bucket name, a slash and the file
                                // name.
                                String fullURL = response.getJSONObject("video").getString("bucket_name") + "/" + response.getJSONObject("video").getString("file_name");
                                newValues.put("_id", response.getInt("id"));
                                newValues.put("url_video", fullURL);
                            } catch (JSONException e) {
                                if (mListener != null) {
                                    mListener.onFinish(false);
                                }
                                return;
                            }
                            mContext.getContentResolver().insert(contentUri, newValues);
                            controller.setPitchVideoUrl();
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }


    /**
     * Nothing is saved and no listener is called when the URL contains neither segment.
     */
    private void publish(final String url, final HashMap params) {
        log("publish", url);
        JsonObjectRequest req = new MyJsonObjectRequest(
                url,
                pnct_id,
                pnct_token,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (url.contains("/tease/")) {
                            savePublishObject(params, JobteaseContentProvider.TEASES_URI);
                        } else if (url.contains("/vacancy/")) {
                            savePublishObject(params, JobteaseContentProvider.VACANCIES_URI);
                        }
                    }
                },
                new MyDefaultErrorListener()
        );
        setTimeoutAndAddToRequestQueue(req);
    }

    /**
     * Archiving deletes the local row through deleteTease or deleteVacancy, chosen by URL in the
     * same way as publish.
     */
    private void archive(final String url, final HashMap params) {
        JsonObjectRequest req = new MyJsonObjectRequest(
                url,
                pnct_id,
                pnct_token,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (url.contains("/tease/")) {
                            deleteTease(params);
                        } else if (url.contains("/vacancy/")) {
                            deleteVacancy(params);
                        }
                    }
                },
                new MyDefaultErrorListener()
        );
        setTimeoutAndAddToRequestQueue(req);
    }

    /**
     * Posts the tease. On success it updates the cached user with the birthdate and education ids
     * that were sent, rewrites slot 999, saves the tease locally, then calls updateUserSkills with
     * the sent skill ids, which sends its own request and notifies mListener. Failures report -1
     * to the new-listener.
     */
    private void newTease (String url, final HashMap params, File pitchThumbnail, final boolean afterQuickRegister) {
        log("newTease", url);
        log("params", params.toString());
        JsonObjectRequest req;
        if (pitchThumbnail != null) {
            req = new MyMultiPartJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    pitchThumbnail,
                    "pitch_thumbnail",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            HashMap<String, Object> userParams = new HashMap<>();
                            userParams.put("birthdate", params.get("birthdate"));
                            try {
                                // Education ids become small objects with an empty name and a
                                // fixed updated_at. Example: highesteducation_id 3 gives an object
                                // with id 3. The current education is added only when it was sent.
                                JSONObject highesteducation = new JSONObject("{\"id\":" + String.valueOf(params.get("highesteducation_id")) + ",\"name\":\"\",\"updated_at\":\"2014-09-01 12:49:04\"}");
                                userParams.put("highesteducation", highesteducation);
                                if (params.containsKey("currenteducation_id")) {
                                    JSONObject currenteducation = new JSONObject("{\"id\":" + String.valueOf(params.get("currenteducation_id")) + ",\"name\":\"\",\"updated_at\":\"2014-09-01 12:49:04\"}");
                                    userParams.put("currenteducation", currenteducation);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            controller.updateActiveUser(userParams);
                            setUpdated(999, controller.getActiveUser().toString(), false);
                            log("saveTease", params.toString());
                            // An edit is recognised by an id in params, which newTease adds only
                            // for existing teases.
                            saveTease(response, params, params.containsKey("id"));
                            updateUserSkills((JSONArray) params.get("skill_ids"));
                            // This branch always has pitch_id, since newTease sets it together
                            // with the thumbnail. The uploaded thumbnail is saved at the local
                            // pitch image path, and the pitch row for that id is replaced by one
                            // whose message holds that path.
                            int pitchId = (int) params.get("pitch_id");
                            String localPath = controller.getPitchImagePath(pitchId);
                            FileUtil.saveFile(pitchThumbnail, localPath);

                            mContext.getContentResolver().delete(
                                    JobteaseContentProvider.PITCHES_URI,
                                    "_id=" + pitchId, null);
                            ContentValues newValues = new ContentValues();
                            newValues.put("_id", pitchId);
                            newValues.put("message", localPath);
                            mContext.getContentResolver().insert(
                                    JobteaseContentProvider.PITCHES_URI,
                                    newValues);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (mNewListener != null) {
                                mNewListener.onFinish(-1);
                            }
                            VolleyLog.e("Error: ", error.getMessage());
                        }
                    }
            );
        } else {
            req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            HashMap<String, Object> userParams = new HashMap<>();
                            userParams.put("birthdate", params.get("birthdate"));
                            try {
                                JSONObject highesteducation = new JSONObject("{\"id\":" + String.valueOf(params.get("highesteducation_id")) + ",\"name\":\"\",\"updated_at\":\"2014-09-01 12:49:04\"}");
                                userParams.put("highesteducation", highesteducation);
                                if (params.containsKey("currenteducation_id")) {
                                    JSONObject currenteducation = new JSONObject("{\"id\":" + String.valueOf(params.get("currenteducation_id")) + ",\"name\":\"\",\"updated_at\":\"2014-09-01 12:49:04\"}");
                                    userParams.put("currenteducation", currenteducation);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            controller.updateActiveUser(userParams);
                            setUpdated(999, controller.getActiveUser().toString(), false);
                            saveTease(response, params, params.containsKey("id"));
                            updateUserSkills((JSONArray) params.get("skill_ids"));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (mNewListener != null) {
                                mNewListener.onFinish(-1);
                            }
                            VolleyLog.e("Error: ", error.getMessage());
                        }
                    }
            );
        }
        setTimeoutAndAddToRequestQueue(req);
    }

    /**
     * Posts a vacancy and hands the response to saveVacancy, as an edit when params holds an id.
     */
    private void newVacancy(String url, final HashMap params){
        JsonObjectRequest req = new MyJsonObjectRequest(
                url,
                pnct_id,
                pnct_token,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        saveVacancy(response, params, params.containsKey("id"));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mNewListener != null) {
                            mNewListener.onFinish(-1);
                        }
                        VolleyLog.e("Error: ", error.getMessage());
                    }
                }
        );
        setTimeoutAndAddToRequestQueue(req);
    }

    /**
     * Stores the feedback pitch array in the controller, then reports true.
     */
    public void feedbackPitches() {
        if (isNetworkAvailable(true)) {
            JsonArrayRequest req = new MyJsonArrayRequest(
                    mApiUrl.concat("feedback/pitches"),
                    pnct_id,
                    pnct_token,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            controller.setFeedbackPitch(response);
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * Sends the caller's map; the response replaces the controller's feedback array.
     */
    public void feedbackRate(final HashMap params) {
        if (isNetworkAvailable(true)) {
            final String url = mApiUrl.concat("feedback/rate");
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            controller.setFeedbackArray(response);
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * Sends the caller's map and only reports success; nothing is stored.
     */
    public void feedbackAnswer(final HashMap params) {
        if (isNetworkAvailable(true)) {
            final String url = mApiUrl.concat("feedback/answer");
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * accepted becomes the last path segment, for example "x" gives match/x. The response replaces
     * the controller's feedback array as in feedbackRate.
     */
    public void acceptMatch(final HashMap params, String accepted) {
        if (isNetworkAvailable(true)) {
            final String url = mApiUrl.concat(String.format("match/%s", accepted));
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            controller.setFeedbackArray(response);
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * No connectivity check. The pitch list refreshes the pitches table through UpdateDBTask id 8,
     * and an error still starts the task with a null array.
     */
    public void getPitches() {
        String url = mApiUrl + "candidate/pitches";
        JsonArrayRequest req = new MyJsonArrayRequest(
                url,
                pnct_id,
                pnct_token,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        updateDatabase(JobteaseContentProvider.PITCHES_URI, 8, response, taskCandPitches);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateDatabase(JobteaseContentProvider.PITCHES_URI, 8, null, taskCandPitches);
                        VolleyLog.e("Error: ", error.getMessage());
                    }
                }
        );
        setTimeoutAndAddToRequestQueue(req);
    }

    /**
     * Stores the feedback counts in the controller.
     */
    public void feedbackCountPitches() {
        if (isNetworkAvailable(true)) {
            JsonArrayRequest req = new MyJsonArrayRequest(
                    mApiUrl.concat("feedback/count"),
                    pnct_id,
                    pnct_token,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            controller.setFeedbackPitches(response);
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * pitchId is formatted into the path, for example 12 gives pitch/feedback/12.
     */
    public void getTeaseFeedback(int pitchId) {
        if (isNetworkAvailable(true)) {
            JsonArrayRequest req = new MyJsonArrayRequest(
                    mApiUrl.concat(String.format("pitch/feedback/%s", pitchId)),
                    pnct_id,
                    pnct_token,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            controller.setTeaseFeedbackArray(response);
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * Chains into getOpenTeases, so the listener hears only the second request's result; if that
     * request's connectivity check fails, it hears false.
     */
    public void openPitches() {
        if (isNetworkAvailable(true)) {
            JsonArrayRequest req = new MyJsonArrayRequest(
                    mApiUrl.concat("matches/count"),
                    pnct_id,
                    pnct_token,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            controller.setOpenPitches(response);
                            getOpenTeases();
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * A body exactly equal to {"result":null} means there is no match and reports false; anything
     * else is stored as the match.
     */
    public void getMatch(int vacancyId) {
        if (isNetworkAvailable(true)) {
            JsonObjectRequest req = new MyJsonObjectRequest(
                    mApiUrl.concat("match/" + vacancyId),
                    pnct_id,
                    pnct_token,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString().equals("{\"result\":null}")) {
                                if (mListener != null) {
                                    mListener.onFinish(false);
                                }
                            } else {
                                controller.setMatch(response);
                                if (mListener != null) {
                                    mListener.onFinish(true);
                                }
                            }
                        }
                    },
                    new MyDefaultErrorListener());
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * Unlocked matches for a vacancy replace the controller's array.
     */
    public void getUnlockedMatches(int vacancyId) {
        if (isNetworkAvailable(true)) {
            JsonArrayRequest req = new MyJsonArrayRequest(
                    mApiUrl.concat(String.format("matches/%s/unlocked", vacancyId)),
                    pnct_id,
                    pnct_token,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            controller.setUnlockedMatchesArray(response);
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener());
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * Stores into the same unlocked-matches array as getUnlockedMatches, so the two calls
     * overwrite each other's result.
     */
    public void getOpenTeases() {
        if (isNetworkAvailable(true)) {
            JsonArrayRequest req = new MyJsonArrayRequest(
                    mApiUrl.concat("openteases"),
                    pnct_id,
                    pnct_token,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            controller.setUnlockedMatchesArray(response);
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener());
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * The unlocked match in the response is appended to the controller's array.
     */
    public void unlockOpenTease(final HashMap params) {
        if (isNetworkAvailable(true)) {
            JsonObjectRequest req = new MyJsonObjectRequest(
                    mApiUrl.concat("opentease/code"),
                    pnct_id,
                    pnct_token,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            controller.addUnlockedMatchToArray(response);
                            if (mListener != null) {
                                mListener.onFinish(true);
                            }
                        }
                    },
                    new MyDefaultErrorListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * read_info credentials are fetched once and cached in the controller; later downloads reuse
     * them without a request. A failed fetch is only logged and no listener hears about it.
     * Offline with no cache, nothing happens beyond the toast.
     */
    public void downloadProfileImage(final boolean isMatchUserProfile) {
        JSONObject readInfo = controller.getReadInfo();
        if (readInfo != null) {
            downloadProfileImage(readInfo, isMatchUserProfile);
        } else if (isNetworkAvailable(false)) {
            String url = mApiUrl + "read_info";
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            controller.setReadInfo(response);
                            downloadProfileImage(response, isMatchUserProfile);
                        }
                    },
                    new MyDefaultErrorWithoutListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * The match branch reads the tease user's image and a match-specific local path with task id
     * 0; otherwise the active user's image and the profile path with task id 1. The remote name
     * equals the local file name. A missing image object or key ends silently.
     */
    private void downloadProfileImage(JSONObject readInfo, boolean isMatchUserProfile) {
        try {
            JSONObject profileImage;
            String newProfileImageFileName;
            if (isMatchUserProfile) {
                profileImage = controller.getTeaseUser().getJSONObject("image");
                newProfileImageFileName = controller.getTeaseProfileImagePath(controller.getMatchId());
            } else {
                profileImage = controller.getActiveUser().getJSONObject("image");
                newProfileImageFileName = controller.getProfileImagePath();
            }
            if (profileImage != null) {
                String fileName = getFileNameFromPath(newProfileImageFileName);
                downloadFile(
                        String.format("%s/%s", profileImage.getString("bucket_name"), profileImage.getString("path")),
                        readInfo.getString("s3_access_key_id"),
                        readInfo.getString("s3_secret_access_key"),
                        readInfo.getString("s3_endpoint"),
                        fileName,
                        fileName,
                        (isMatchUserProfile ? 0 : 1)
                );
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Same cached read_info pattern as downloadProfileImage, for a given match image.
     */
    public void downloadMatchImage(JSONObject image) {
        JSONObject readInfo = controller.getReadInfo();
        if (readInfo != null) {
            downloadMatchImage(readInfo, image);
        } else if (isNetworkAvailable(false)) {
            String url = mApiUrl + "read_info";
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            controller.setReadInfo(response);
                            downloadMatchImage(response, image);
                        }
                    },
                    new MyDefaultErrorWithoutListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * Downloads the image's file under its own name with task id 6; a null image does nothing.
     */
    private void downloadMatchImage(JSONObject readInfo, JSONObject image) {
        if (image != null) {
            try {
                downloadFile(
                        String.format("%s/%s", image.getString("bucket_name"), image.getString("path")),
                        readInfo.getString("s3_access_key_id"),
                        readInfo.getString("s3_secret_access_key"),
                        readInfo.getString("s3_endpoint"),
                        image.getString("file_name"),
                        image.getString("file_name"),
                        6
                );
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Task id 4 saves to the pitch tip image path and 5 to the tip video path; any other id is
     * ignored. Both use GetImageFromUrlTask, whose result reaches onFinishDownloadImageFromUrl
     * with that id.
     */
    public void downloadTipFile(int id, String fileUrl, int taskId) {
        if (isNetworkAvailable(false)) {
            String path;
            if (taskId == 4) {
                path = controller.getPitchTipImagePath(id);
                new GetImageFromUrlTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl, taskId, path);
            } else if (taskId == 5) {
                path = controller.getPitchTipVideoPath(id);
                new GetImageFromUrlTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl, taskId, path);
            }
        }
    }

    /**
     * Task id 2 is used for thumbnails and 3 for videos; credential handling matches
     * downloadProfileImage.
     */
    public void downloadPitchThumbnail(int pitchId, final boolean isPitchOwner) {
        JSONObject readInfo = controller.getReadInfo();
        if (readInfo != null) {
            downloadPitchThumbnail(readInfo, pitchId, isPitchOwner);
        } else if (isNetworkAvailable(false)) {
            String url = mApiUrl + "read_info";
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            controller.setReadInfo(response);
                            downloadPitchThumbnail(response, pitchId, isPitchOwner);
                        }
                    },
                    new MyDefaultErrorWithoutListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    /**
     * An empty path means there is no pitch data and skips the download. The path is split into
     * the directory with its trailing slash and the file name.
     */
    private void downloadPitchThumbnail(JSONObject readInfo, int pitchId, boolean isPitchOwner) {
        try {
            String pitchThumbnailPath = getPitchPath("thumbnail", pitchId, isPitchOwner);
            if (!pitchThumbnailPath.isEmpty()) {
                String bucket = getDirFromPath(pitchThumbnailPath);
                String fileName = getFileNameFromPath(pitchThumbnailPath);
                downloadFile(
                        bucket,
                        readInfo.getString("s3_access_key_id"),
                        readInfo.getString("s3_secret_access_key"),
                        readInfo.getString("s3_endpoint"),
                        fileName,
                        fileName,
                        2
                );
            }
        } catch (JSONException e) {
        }
    }

    public void downloadPitchVideo(int pitchId, boolean isPitchOwner) {
        JSONObject readInfo = controller.getReadInfo();
        if (readInfo != null) {
            downloadPitchVideo(readInfo, pitchId, isPitchOwner);
        } else if (isNetworkAvailable(false)) {
            String url = mApiUrl + "read_info";
            JsonObjectRequest req = new MyJsonObjectRequest(
                    url,
                    pnct_id,
                    pnct_token,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            controller.setReadInfo(response);
                            downloadPitchVideo(response, pitchId, isPitchOwner);
                        }
                    },
                    new MyDefaultErrorWithoutListener()
            );
            setTimeoutAndAddToRequestQueue(req);
        }
    }

    private void downloadPitchVideo(JSONObject readInfo, int pitchId, boolean isPitchOwner) {
        try {
            String pitchVideoPath = getPitchPath("video", pitchId, isPitchOwner);
            if (!pitchVideoPath.isEmpty()) {
                String bucket = getDirFromPath(pitchVideoPath);
                String fileName = getFileNameFromPath(pitchVideoPath);
                downloadFile(
                        bucket,
                        readInfo.getString("s3_access_key_id"),
                        readInfo.getString("s3_secret_access_key"),
                        readInfo.getString("s3_endpoint"),
                        fileName,
                        fileName,
                        3
                );
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The owner's pitch comes from the controller's pitch for that id; anyone else's from the
     * controller's current pitch JSON, whose bucket, path and file name are joined after every
     * separator is removed from each. Example: bucket "b/", path "" and file "p.jpg" give
     * "b/p.jpg"; path "x/" gives "b/x/p.jpg", and path "x/y" collapses to "xy". An unknown type or
     * a JSON error returns "".
     */
    private String getPitchPath(String type, int pitchId, boolean isPitchOwner) {
        String pitchPath = "";
        if (isPitchOwner) {
            if (type.equals("video")) {
                pitchPath = controller.getPitch(pitchId).getVideoUrl();
            } else if (type.equals("thumbnail")) {
                pitchPath = controller.getPitch(pitchId).getImageUrl();
            }
        } else {
            try {
                JSONObject pitch = controller.getPitch();
                if (pitch != null) {
                    JSONObject object = pitch.getJSONObject(type);
                    String bucket = object.getString("bucket_name").replace(File.separator, "");
                    String path = object.getString("path").replace(File.separator, "").trim();
                    String fileName = object.getString("file_name").replace(File.separator, "");
                    if (path.isEmpty()) {
                        pitchPath = bucket.concat(File.separator).concat(fileName);
                    } else {
                        pitchPath = bucket.concat(File.separator).concat(path).concat(File.separator).concat(fileName);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return pitchPath;
    }

    /**
     * Keeps everything up to and including the last separator; with none it returns "". Example:
     * "b/x/p.jpg" gives "b/x/".
     */
    private String getDirFromPath(String path) {
        String dir = path.substring(0, path.lastIndexOf(File.separator) + 1);
        return dir;
    }

    /**
     * Takes the part after the last separator, or the whole string when there is none. Example:
     * "b/x/p.jpg" gives "p.jpg".
     */
    private String getFileNameFromPath(String path) {
        String fileName = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
        return fileName;
    }

    /**
     * The local records are written before the connectivity check: the upload row for the tease is
     * replaced with the file path, the new-pitch table is cleared and the controller's video URL
     * refreshed. Offline, only the upload listener hears false. upload_info is cached like
     * read_info; a failed fetch reports false to mListener, not to the upload listener.
     */
    public void upLoadPitch(String filePath, int teaseId) {
        log("upLoadPitch: ", filePath);
        ContentValues newValues = new ContentValues();
        newValues.put("_id", teaseId);
        newValues.put("url_video", filePath);
        mContext.getContentResolver().delete(
                JobteaseContentProvider.PITCHUPLOADS_URI,
                "_id=" + Integer.valueOf(teaseId), null);
        mContext.getContentResolver().insert(
                JobteaseContentProvider.PITCHUPLOADS_URI,
                newValues);

        mContext.getContentResolver().delete(
                JobteaseContentProvider.NEWPITCH_URI,
                null, null);

        controller.setPitchVideoUrl();

        if (isNetworkAvailable(false)) {
            JSONObject uploadInfo = controller.getUploadInfo();
            if (uploadInfo != null) {
                upLoadPitch(uploadInfo, filePath, teaseId);
            } else {
                String url = mApiUrl + "upload_info";
                JsonObjectRequest req = new MyJsonObjectRequest(
                        url,
                        pnct_id,
                        pnct_token,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                controller.setUploadInfo(response);
                                upLoadPitch(response, filePath, teaseId);
                            }
                        },
                        new MyDefaultErrorListener()
                );
                setTimeoutAndAddToRequestQueue(req);
            }
        } else if (mUploadListener != null) {
            mUploadListener.onUploadFinish(false, teaseId);
        }
    }

    /**
     * A missing credential key reports false to the upload listener.
     */
    private void upLoadPitch(JSONObject uploadInfo, String filePath, int teaseId) {
        try {
            uploadMovie(
                    filePath,
                    uploadInfo.getString("s3_access_key_id"),
                    uploadInfo.getString("s3_secret_access_key"),
                    uploadInfo.getString("s3_endpoint"),
                    uploadInfo.getString("s3_bucket"),
                    teaseId);
        } catch (JSONException e) {
            if (mUploadListener != null) {
                mUploadListener.onUploadFinish(false, teaseId);
            }
        }
    }

    //--------------------------------------------------------------------------------------------//
    //FILES METHODS
    //--------------------------------------------------------------------------------------------//
    private void downloadFile(
            String bucket,
            String ak,
            String sk,
            String endpoint,
            String fileName,
            String localFileName,
            int taskId
    ) {
        // Any old local copy is deleted first, so a failed download leaves no stale file behind.
        File file = new File(new File(controller.getPrivateDir()), localFileName);
        if (file.exists()) {
            file.delete();
        }
        // One trailing separator is removed. Example: "b/x/" becomes "b/x".
        int pos = bucket.length()-File.separator.length();
        if (bucket.endsWith(File.separator)) {
            bucket = bucket.substring(0, pos);
        }

        // Strip the host part from a full bucket URL
        String bucketDir = bucket;
        // The offset of five skips ".com" and the slash after it, keeping only the bucket path.
        if (bucket.startsWith("http")) {
            int start = bucket.indexOf(".com");
            bucketDir = bucket.substring(start + 5, bucket.length());
        }

        // The result comes back through onDownloadFinish with taskId.
        new DownloadFileTask(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bucketDir, ak, sk, fileName, file, endpoint, taskId);
    }

    private void uploadMovie(
            String filePath,
            String ak,
            String sk,
            String endpoint,
            String bucket,
            int teaseId
    ) {
        // Only the last path segment is used. The file must exist under that name in the private
        // directory, otherwise no upload starts and the upload listener hears false.
        String[] urlParts = filePath.split(File.separator);
        File myPitchFile = new File(controller.getPrivateDir() + File.separator + urlParts[urlParts.length-1]);

        if (myPitchFile.exists()) {
            // The file's own name is used as the upload name; the result arrives in
            // onUploadFinish, which also refreshes pitches.
            new UploadMovieTask(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bucket, ak, sk, myPitchFile.getName(), myPitchFile, endpoint, teaseId);
        } else if (mUploadListener != null) {
            mUploadListener.onUploadFinish(false, teaseId);
        }
    }

    private void log(String key, String value) {
    }

    /**
     * The library defaults are kept for the retry count and backoff multiplier.
     */
    private void setTimeoutAndAddToRequestQueue(Request req) {
        req.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT_IN_MILLISEC,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        controller.addToRequestQueue(req);
    }

    private String trimMessage(String json, String key) {
        String trimmedString = null;
        try {
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }

    /**
     * Called from Volley response callbacks, which the library delivers on the main thread by
     * default.
     */
    private void displayMessage(String toastString) {
        Toast.makeText(mContext, toastString, Toast.LENGTH_LONG).show();
    }

    /**
     * Task ids used in this class: 0 and 1 for profile images, 2 and 3 for pitch thumbnail and
     * video, 4 and 5 for tip files, 6 for match images, 7 for the Facebook image and -1 for
     * getImageFromUrl.
     */
    public interface JobteaseDownloadEventListener {
        public void onDownloadFinish(Boolean result, int taskId);

        public void onProgressUpdate(Integer value);
    }

    /**
     * teaseId is the one passed to upLoadPitch.
     */
    public interface JobteaseUploadEventListener {
        public void onUploadFinish(Boolean result, int teaseId);

        public void onProgressUpdate(Integer value);
    }

    /**
     * onFinishWithToast is used only by the toast error listener, with the server's error message.
     */
    public interface JobteaseAPIEventListener {
        public void onFinish(Boolean result);

        public void onFinishWithToast(Boolean result, String message);
    }

    /**
     * Receives the saved id, or -1 on failure.
     */
    public interface JobteaseAPINewEventListener {
        public void onFinish(Integer newId);
    }
}
