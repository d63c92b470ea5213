/*
 * Applies one server response, a JSON array, to local storage according to the Uri passed to
 * execute. The tips, new-pitch and vacancy tables are emptied first and then refilled. Pitches and
 * plain list tables are updated by _id, with an insert when nothing matched. Teases and vacancies
 * become parameter maps passed to the JobteaseAPI save methods, and the updateUserProfile Uri
 * stores each element as the active user. onPostExecute then reports the outcome with mId and asks
 * ApplicationController to reload the data tied to that id.
 */
package nl.norrotor.jobtease.util.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.JobteaseUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Execute once with a single Uri; the constructor captures the response, the list id, the listener
 * and the API helper.
 */
public class UpdateDBTask extends AsyncTask<Uri, Void, Boolean> {
    private static final String TAG = UpdateDBTask.class.getSimpleName();
    Context mContext;
    /**
     * Used only by the teases, vacancies and updateUserProfile cases, which need it non-null.
     */
    JobteaseAPI mApi;

    /**
     * Passed back to the listener; the values 0, 1 and 2 also choose which controller data
     * onPostExecute reloads.
     */
    int mId;
    JSONArray mResponse;
    UpdateDBTaskEventListener mListener;

    public interface UpdateDBTaskEventListener {
        void onUpdateDBTaskFinish(Boolean ok, int table);
    }

    public UpdateDBTask(Context context,
                        int id,
                        JSONArray response,
                        UpdateDBTaskEventListener listener,
                        JobteaseAPI api) {
        this.mContext = context;
        this.mId = id;
        this.mResponse = response;
        this.mListener = listener;
        this.mApi = api;
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        Uri contentUri = params[0];
        String table = contentUri.getLastPathSegment();
        JobteaseUtil.log(TAG, "doInBackground", table);

        try {
            if (mResponse == null) {
                // A null response counts as empty, so for the pre-cleared tables the net effect is
                // an empty table.
                mResponse = new JSONArray("[]");
            }

            boolean isAllDeleted = false;

            // Only delete Tips, Newpitch and Vacancies preemptively
            if ((contentUri == JobteaseContentProvider.TIPS_URI) ||
                (contentUri == JobteaseContentProvider.NEWPITCH_URI) ||
                (contentUri == JobteaseContentProvider.VACANCIES_URI)) {
                // The delete runs before any JSON is read, so a parse error later leaves these
                // tables holding only the rows written before it.
                mContext.getContentResolver().delete(contentUri, null, null);
                // With the table already empty, the update step below is skipped and every row is
                // inserted directly.
                isAllDeleted = true;
            }

            for (int i = 0; i < mResponse.length(); i++) {
                // Each element must be a JSON object; getString, getInt and friends throw
                // JSONException on a missing key, which ends the whole task with false.
                JSONObject jsonObject = (JSONObject) mResponse.get(i);
                ContentValues newValues = new ContentValues();
                if (contentUri == JobteaseContentProvider.TIPS_URI) {
                    newValues.put("message", jsonObject.getString("name"));
                    newValues.put("url_video", jsonObject.getString("video_url"));
                    newValues.put("url_img", jsonObject.getString("image_url"));
                } else if (contentUri.toString().equals("updateUserProfile")) {
                    mApi.setUpdated(999, jsonObject.toString(), true);
                    ApplicationController.getInstance().setActiveUser(jsonObject);
                } else if (contentUri == JobteaseContentProvider.NEWPITCH_URI) {
                    // Stored as url + "/" + file_name, in that order.
                    String fullURL = jsonObject.getString("url") + "/" + jsonObject.getString("file_name");
                    newValues.put("url_video", fullURL);
                } else if (contentUri == JobteaseContentProvider.PITCHES_URI) {
                    // The full element is kept as JSON text in message; pitches skipped just below
                    // are discarded with it.
                    newValues.put("message", jsonObject.toString());
                    // Pitches without a video are not stored
                    if (!jsonObject.has("video")) {
                        continue;
                    }
                    JSONObject video = jsonObject.getJSONObject("video");
                    String bucket_name = video.getString("bucket_name");
                    String path = video.getString("path");
                    // One leading and one trailing separator are stripped so joins don't double
                    // it: bucket b, path /clips/ and file a.mp4 give b/clips/a.mp4.
                    if (path.startsWith(File.separator)) {
                        path = path.substring(1);
                    }
                    if (path.endsWith(File.separator)) {
                        path = path.substring(0, path.length() - 1);
                    }
                    String file_name = video.getString("file_name");
                    // A path empty after stripping, such as "/" or only spaces, is left out,
                    // giving b/a.mp4.
                    if (path.trim().isEmpty()) {
                        newValues.put("url_video",
                                bucket_name
                                        .concat(File.separator)
                                        .concat(file_name));
                    } else {
                        newValues.put("url_video",
                                bucket_name
                                        .concat(File.separator)
                                        .concat(path)
                                        .concat(File.separator)
                                        .concat(file_name));
                    }
                    // The thumbnail is optional; without it the row gets no url_img.
                    if (jsonObject.has("thumbnail")) {
                        JSONObject thumbnail = jsonObject.getJSONObject("thumbnail");
                        bucket_name = thumbnail.getString("bucket_name");
                        path = thumbnail.getString("path");
                        if (path.startsWith(File.separator)) {
                            path = path.substring(1);
                        }
                        if (path.endsWith(File.separator)) {
                            path = path.substring(0, path.length() - 1);
                        }
                        file_name = thumbnail.getString("file_name");
                        if (path.trim().isEmpty()) {
                            newValues.put("url_img",
                                    bucket_name
                                            .concat(File.separator)
                                            .concat(file_name));
                        } else {
                            newValues.put("url_img",
                                    bucket_name
                                            .concat(File.separator)
                                            .concat(path)
                                            .concat(File.separator)
                                            .concat(file_name));
                        }
                    }
                } else if (contentUri == JobteaseContentProvider.TEASES_URI) {
                    // Get data in HashMap, then use saveTease for save
                    HashMap<String, Object> teaseParams = new HashMap<>();

                    // Optional fields get defaults (tease_type standard, fullyshared 0,
                    // available_note empty), while published, contract_type_id, sector_id, regions
                    // and the pitch_id key are required.
                    if (jsonObject.has("tease_type")) {
                        teaseParams.put("tease_type", jsonObject.getString("tease_type"));
                    } else {
                        teaseParams.put("tease_type", "standard");
                    }
                    if (jsonObject.has("company_email")) {
                        teaseParams.put("company_email", jsonObject.getString("company_email"));
                    }
                    if (jsonObject.has("company")) {
                        // Only company_name is taken from the company object.
                        teaseParams.put("company_name", jsonObject.getJSONObject("company").getString("company_name"));
                    }
                    if (jsonObject.has("code")) {
                        teaseParams.put("code", jsonObject.getString("code"));
                    }
                    if (jsonObject.has("fullyshared")) {
                        teaseParams.put("fullyshared", jsonObject.getInt("fullyshared"));
                    } else {
                        teaseParams.put("fullyshared", 0);
                    }
                    teaseParams.put("published", jsonObject.getInt("published"));
                    // The server key contract_type_id is stored under contracttype_id.
                    teaseParams.put("contracttype_id", jsonObject.getInt("contract_type_id"));
                    teaseParams.put("sector_id", jsonObject.getInt("sector_id"));
                    // functions and skills arrive as arrays of objects; getNewArray reduces each
                    // to its id values.
                    teaseParams.put("function_ids", getNewArray(jsonObject,"functions"));
                    JSONArray aRegions = jsonObject.getJSONArray("regions");
                    JSONArray aRegionsNew = new JSONArray();
                    // Each region keeps only latitude, longitude, locality and radius, each
                    // required; other region fields are dropped.
                    for (int i1 = 0; i1 < aRegions.length(); i1++) {
                        JSONObject jsonObjectRegion = (JSONObject) aRegions.get(i1);
                        HashMap<String, Object> regionParams = new HashMap<>();
                        regionParams.put("latitude", jsonObjectRegion.getDouble("latitude"));
                        regionParams.put("longitude", jsonObjectRegion.getDouble("longitude"));
                        regionParams.put("locality", jsonObjectRegion.getString("locality"));
                        regionParams.put("radius", jsonObjectRegion.getInt("radius"));
                        aRegionsNew.put(new JSONObject(regionParams));
                    }
                    teaseParams.put("regions", aRegionsNew);
                    teaseParams.put("skill_ids", getNewArray(jsonObject,"skills"));
                    if (jsonObject.has("availables")) {
                        JSONArray aAvailables = jsonObject.getJSONArray("availables");
                        teaseParams.put("availables", aAvailables);
                    }
                    if (jsonObject.has("available_note")) {
                        teaseParams.put("available_note", jsonObject.getString("available_note"));
                    } else {
                        teaseParams.put("available_note", "");
                    }
                    // A JSON null reads back as the text "null", so a null pitch_id is left out of
                    // teaseParams. An absent pitch_id key throws instead.
                    if (!jsonObject.get("pitch_id").toString().equals("null")) {
                        teaseParams.put("pitch_id", jsonObject.getInt("pitch_id"));
                    }
                    // Storage is left to saveTease, which receives both the raw element and the
                    // built map.
                    mApi.saveTease(jsonObject, teaseParams, true);
                } else if (contentUri == JobteaseContentProvider.VACANCIES_URI) {
                    // Get data in HashMap, then use saveVacancy for save
                    HashMap<String, Object> vacancyParams = new HashMap<>();
                    if (jsonObject.has("published")) {
                        vacancyParams.put("published", jsonObject.getInt("published"));
                    } else {
                        // published defaults to 1 when absent; the other scalar fields read here
                        // are required.
                        vacancyParams.put("published", 1);
                    }
                    vacancyParams.put("contracttype_id", jsonObject.getInt("contract_type_id"));
                    vacancyParams.put("minimum_age", jsonObject.getInt("minimum_age"));
                    vacancyParams.put("highesteducation_id", jsonObject.getInt("highesteducation_id"));
                    vacancyParams.put("currenteducation_id", jsonObject.getInt("currenteducation_id"));
                    vacancyParams.put("sector_id", jsonObject.getInt("sector_id"));
                    vacancyParams.put("function_ids", getFirstString(jsonObject,"functions", "name"));
                    JSONArray aAddresses = jsonObject.getJSONArray("addresses");
                    JSONArray aAddressesNew = new JSONArray();
                    // Every address must carry street, house_number, zip_code and city, while
                    // coordinates are copied only when present.
                    for (int i1 = 0; i1 < aAddresses.length(); i1++) {
                        JSONObject jsonObjectAddress = (JSONObject) aAddresses.get(i1);
                        HashMap<String, Object> addressParams = new HashMap<>();
                        addressParams.put("street", jsonObjectAddress.getString("street"));
                        addressParams.put("house_number", jsonObjectAddress.getString("house_number"));
                        addressParams.put("zip_code", jsonObjectAddress.getString("zip_code"));
                        addressParams.put("city", jsonObjectAddress.getString("city"));
                        if (jsonObjectAddress.has("latitude")) {
                            addressParams.put("latitude", jsonObjectAddress.getDouble("latitude"));
                        }
                        if (jsonObjectAddress.has("longitude")) {
                            addressParams.put("longitude", jsonObjectAddress.getDouble("longitude"));
                        }
                        aAddressesNew.put(new JSONObject(addressParams));
                    }
                    vacancyParams.put("addresses", aAddressesNew);
                    vacancyParams.put("skill_ids", getNewArray(jsonObject,"skills"));
                    // saveVacancy receives the raw element and the built map; the vacancy table
                    // was already emptied above.
                    mApi.saveVacancy(jsonObject, vacancyParams, false);
                } else {
                    // Plain list tables: description comes from name, with message and title added
                    // for job types and sector_id for job functions.
                    newValues.put("description", jsonObject.getString("name"));
                    if (contentUri == JobteaseContentProvider.JOBTYPE_URI) {
                        newValues.put("message", jsonObject.getString("message"));
                        newValues.put("title", jsonObject.getString("title"));
                    } else if (contentUri == JobteaseContentProvider.JOBFUNCTION_URI) {
                        newValues.put("sector_id", jsonObject.getInt("sector_id"));
                    }
                }
                // Teases, vacancies and the user profile were handled by the API calls, so only
                // rows built as ContentValues reach the provider here.
                if ((contentUri != JobteaseContentProvider.TEASES_URI) &&
                    (contentUri != JobteaseContentProvider.VACANCIES_URI) &&
                    !(contentUri.toString().equals("updateUserProfile"))) {
                    int updatedRows = -1;
                    if (!isAllDeleted) {
                        // The id is bound as a selection argument in string form; update returns
                        // how many rows matched.
                        updatedRows = mContext.getContentResolver().update(
                                contentUri,
                                newValues,
                                "_id=?",
                                new String[] { jsonObject.getString("id") });
                    }
                    // Zero matches, or the -1 left when the table was pre-cleared, lead to an
                    // insert with the id as _id.
                    if (updatedRows < 1) {
                        newValues.put("_id", jsonObject.getInt("id"));
                        mContext.getContentResolver().insert(contentUri, newValues);
                    }
                }
            }
            // The count is of elements read, including pitches skipped for lacking a video.
            JobteaseUtil.log(TAG, "table", table + " updated: " + mResponse.length() + " records");
        } catch (JSONException e) {
            // Rows and API saves completed before the failing element stay in place.
            JobteaseUtil.log(TAG, "table", table + " error reading json");
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, e.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Turns [{"id":3},{"id":7}] into [3,7]. A missing key yields an empty array, and an element
     * without id leaves the original object array as the result, since aResult is replaced only
     * after the loop completes.
     */
    private JSONArray getNewArray(JSONObject jsonObject, String name) {
        JSONArray aResult = new JSONArray();
        try {
            aResult = jsonObject.getJSONArray(name);
            JSONArray aIds = new JSONArray();
            for (int i1 = 0; i1 < aResult.length(); i1++) {
                JSONObject element = (JSONObject) aResult.get(i1);
                aIds.put(element.getInt("id"));
            }
            aResult = aIds;
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, e.getMessage());
            }
        }
        return aResult;
    }

    /**
     * Returns the name2 text of the first object in array name1, or an empty string when the array
     * is missing or empty or that field is absent.
     */
    private String getFirstString(JSONObject jsonObject, String name1, String name2) {
        String sResult = "";
        JSONArray aResult = new JSONArray();
        try {
            aResult = jsonObject.getJSONArray(name1);
            if (aResult.length() > 0) {
                JSONObject first = (JSONObject) aResult.get(0);
                sResult = first.getString(name2);
            }
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, e.getMessage());
            }
        }
        return sResult;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onPostExecute");
        }

        // The listener hears the outcome first, and the controller reloads below run whether ok is
        // true or false.
        if (mListener != null) {
            mListener.onUpdateDBTaskFinish(ok, mId);
        }

        ApplicationController controller = ApplicationController.getInstance();
        // Ids 0, 1 and 2 reload user skills, teases and pitches respectively; any other id reloads
        // nothing.
        if (mId == 0) {
            controller.setUserSkills();
        } else if (mId == 1) {
            controller.setTeases();
        } else if (mId == 2) {
            controller.setPitches();
        }

        // Clearing references ends the finished task's hold on the context, data, listener and API
        // helper.
        mContext = null;
        mResponse = null;
        mListener = null;
        mApi = null;
        cancel(true);
    }
}
