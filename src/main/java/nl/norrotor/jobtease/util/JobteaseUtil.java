/*
 * Static helpers that check connectivity, build device details for requests, and sync the local
 * content-provider tables with the server API. Two request chains do the syncing. updateListTable
 * walks five reference lists by index: each Volley response or error callback stores the result
 * through updateDatabase and then calls the method again with the next index, so requests go out
 * one after another. When the list chain ends and updateUserLists is set, it hands off to
 * updateUserTable, which walks four user endpoints the same way through updateUserDatabase.
 * Storing runs in AsyncTasks on the thread pool, so writes of consecutive steps may overlap.
 */
package nl.norrotor.jobtease.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;
import nl.norrotor.jobtease.util.tasks.UpdateDBListTableTask;
import nl.norrotor.jobtease.util.tasks.UpdateDBTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JobteaseUtil contains some general static functions.
 */
public class JobteaseUtil {

    /**
     * Process-wide device fields shared by setDeviceInfo and getDeviceInfo; empty until
     * setDeviceInfo runs, and each later call overwrites the same five keys.
     */
    private static HashMap<String, String> deviceParams = new HashMap<String, String>();

    private final static String TAG = JobteaseUtil.class.getSimpleName();

    /**
     * To check is network is available.
     *
     * @param context Context.
     * @return Boolean. True if network may be available.
     */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager;
        connManager = (ConnectivityManager) context.
                getSystemService(context.CONNECTIVITY_SERVICE);


        NetworkInfo info[];
        // Returns true as soon as any network reports CONNECTED; a null manager or a null list
        // falls through to the failure path.
        if (connManager != null) {
            info = connManager.getAllNetworkInfo();

            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        // The Toast needs a thread with a Looper, so on the failure path this method must run on
        // such a thread, typically the main thread.
        Toast.makeText(context,
                R.string.connectivity_no,
                Toast.LENGTH_LONG).show();
        return false; //no Internet connection.
    }

    /**
     * Logging hook; currently does nothing.
     *
     * @param sender  Class or File name.
     * @param label   Part of the message.
     * @param message The message.
     */
    public static void log(String sender, String label, String message) {
    }


    /**
     * Fills the five shared device fields; os_version and device come from Build, while the token
     * and arn come from the caller.
     */
    public static void setDeviceInfo(String arn, String deviceToken) {

        deviceParams.put("os_version", Build.VERSION.RELEASE);
        deviceParams.put("device_token", deviceToken);
        deviceParams.put("os", "Android");
        deviceParams.put("device", getDeviceName());
        deviceParams.put("arn", arn);
    }

    /**
     * Adds the stored device fields into the caller's map and returns that same map; keys already
     * present under these names are replaced, and nothing is added before setDeviceInfo has run.
     */
    public static HashMap<String, String> getDeviceInfo(HashMap<String, String> params) {
        params.putAll(deviceParams);
        return params;
    }

    /**
     * Avoids repeating the maker: manufacturer "maker" with model "maker M1" gives "Maker M1", and
     * model "M1" also gives "Maker M1" by joining both; the prefix test is case-sensitive, so
     * model "Maker M1" gives "Maker Maker M1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Capitalize the first letter of a String.
     */
    public static String capitalize(String s) {
        // Null or empty input gives an empty string rather than an error; "abc" becomes "Abc", and
        // a string that already starts upper case is returned unchanged.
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
     * Handles one user endpoint per call, with id indexing mUrls, so it must be 0..3. With
     * updateTable or newUser set, it sends one authenticated request, and both callbacks store the
     * result and move to id + 1, so the four requests run in order. With neither flag set, it only
     * recurses through the remaining ids.
     */
    public static void updateUserTable(final Context context, final int id, final String pnct_id,
                                       final String pnct_token, final String timestamp, final boolean newUser,
                                       final JobteaseAPI api, final boolean updateTable) {

        // A new user starting the chain at 0 has all four user tables wiped first, so rows of an
        // earlier account are not kept; later steps pass id > 0 and skip this.
        if (id == 0 && newUser) {
            context.getContentResolver().delete(JobteaseContentProvider.USERSKILLS_URI, null, null);
            context.getContentResolver().delete(JobteaseContentProvider.TEASES_URI, null, null);
            context.getContentResolver().delete(JobteaseContentProvider.VACANCIES_URI, null, null);
            context.getContentResolver().delete(JobteaseContentProvider.PITCHES_URI, null, null);
        }

        final String mUrls[] = {"candidate/skills", "candidate/teases", "candidate/pitches", "user/profile"};
        boolean update = false;

        if (updateTable || newUser) {
            final String mApiUrl = context.getResources().getString(R.string.releaseJobteaseApiUrl);
            update = true;

            Uri[] uris = {JobteaseContentProvider.USERSKILLS_URI, JobteaseContentProvider.TEASES_URI,
                    JobteaseContentProvider.PITCHES_URI, Uri.parse("updateUserProfile")};


            // The order of mUrls must match the case order in updateUserDatabase: skills, teases,
            // pitches, profile.
            String url = mApiUrl + mUrls[id];
            String timeStampStr = "";
            try {
                // URLEncoder turns a space into '+', which is rewritten as %20; with the format
                // used by updateListTable, the space between date and time becomes %20 and each
                // colon becomes %3A.
                timeStampStr = "?timestamp=" + URLEncoder.encode(timestamp, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The timestamp limits the reply to changes since then, so a new user and the profile
            // endpoint always get the full data.
            if (!newUser && !mUrls[id].equals("user/profile")) {
                url += timeStampStr;
            }

            JobteaseUtil.log(TAG, "url: ", url);
            ApplicationController controller = ApplicationController.getInstance();

            JsonArrayRequest req = setTimeout(new MyJsonArrayRequest(url, pnct_id, pnct_token,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            updateUserDatabase(context, id, response, api);
                            // Index 3 is the last endpoint, so the chain stops after the profile
                            // step.
                            if (id < (mUrls.length - 1)) {
                                updateUserTable(context, id + 1, pnct_id, pnct_token, timestamp,
                                        newUser, api, updateTable);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error is stored as an empty array rather than skipped, and the chain
                    // still advances, so one failed endpoint does not stop the rest.
                    updateUserDatabase(context, id, null, api);
                    if (id < (mUrls.length - 1)) {
                        updateUserTable(context, id + 1, pnct_id, pnct_token, timestamp,
                                newUser, api, updateTable);
                    }
                    VolleyLog.e("Error: ", error.getMessage());
                }
            }));
            controller.addToRequestQueue(req);
        }
        // Reached only when no request was sent; the recursion passes false for both flags, so
        // every remaining id also sends nothing.
        if (!update) {
            if (id < (mUrls.length - 1)) {
                updateUserTable(context, id + 1, pnct_id, pnct_token, timestamp,
                        false, api, false);
            }
        }
    }

    /**
     * Handles the five reference lists one per call, with id indexing mUrls (0..4); only ids
     * contained in ids are fetched. A fetch happens only when the timestamp is more than a day old
     * or cannot be parsed; otherwise the method recurses straight to id + 1. After the last index,
     * the chain continues with updateUserTable when updateUserLists is set.
     */
    public static void updateListTable(final List<Integer> ids, final Context context,
                                       final int id, final String pnct_id,
                                       final String pnct_token, final String timestamp,
                                       final boolean newUser, final boolean updateUserLists,
                                       final JobteaseAPI api) {
        final String mUrls[] = {"contract_types", "education", "sectors", "functions", "skills"};

        // Example: a timestamp two days old parses to a date before aDayAgo, so updateTable is
        // true; one an hour old gives false, and every id is skipped.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date aDayAgo = cal.getTime();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        boolean updateTable = true;
        try {
            updateTable = df.parse(timestamp).before(aDayAgo);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (ids.contains(id) && updateTable) {
            final String mApiUrl = context.getResources().getString(R.string.releaseJobteaseApiUrl);
            String url = mApiUrl + mUrls[id];
            String timeStampStr = "";
            try {
                timeStampStr = "?timestamp=" + URLEncoder.encode(timestamp, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (!newUser) {
                url += timeStampStr;
            }

            JobteaseUtil.log(TAG, "updateListTable", url);
            final ApplicationController controller = ApplicationController.getInstance();
            // Education and skills go out as plain requests without the user credentials; the
            // other lists use MyJsonArrayRequest with pnct_id and pnct_token.
            if (mUrls[id].equals("education") || mUrls[id].equals("skills")) {
                JsonArrayRequest req = setTimeout(new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                updateDatabase(context, id, response, newUser);
                                // Skills is index 4, the last, so this branch is the one that
                                // hands off to updateUserTable; the handoff passes true so the
                                // user endpoints are fetched regardless of the timestamp.
                                if (id < (mUrls.length - 1)) {
                                    updateListTable(ids, context, id + 1, pnct_id, pnct_token, timestamp,
                                            newUser, updateUserLists, api);
                                } else if (updateUserLists) {
                                    updateUserTable(context, 0, pnct_id, pnct_token, timestamp,
                                            newUser, api, true);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateDatabase(context, id, null, newUser);
                        if (id < (mUrls.length - 1)) {
                            updateListTable(ids, context, id + 1, pnct_id, pnct_token, timestamp,
                                    newUser, updateUserLists, api);
                        } else if (updateUserLists) {
                            updateUserTable(context, 0, pnct_id, pnct_token, timestamp,
                                    newUser, api, true);
                        }
                        VolleyLog.e("Error: ", error.getMessage());
                    }
                }));
                controller.addToRequestQueue(req);


            } else if (pnct_token != null && !pnct_token.equals("")) {
                // Credentialed lists need a non-empty token, and without one the list is skipped.
                // Their indices (0, 2, 3) are never last, so these branches only continue the list
                // chain and never hand off.
                JsonArrayRequest req = setTimeout(new MyJsonArrayRequest(url, pnct_id, pnct_token,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                updateDatabase(context, id, response, newUser);
                                if (id < (mUrls.length - 1)) {
                                    updateListTable(ids, context, id + 1, pnct_id, pnct_token, timestamp,
                                            newUser, updateUserLists, api);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateDatabase(context, id, null, newUser);
                        if (id < (mUrls.length - 1)) {
                            updateListTable(ids, context, id + 1, pnct_id, pnct_token, timestamp,
                                    newUser, updateUserLists, api);
                        }
                        VolleyLog.e("Error: ", error.getMessage());
                    }
                }));
                ApplicationController.getInstance().addToRequestQueue(req);
            } else {
                JobteaseUtil.log(TAG, "updateListTable: ", mUrls[id] + " -> no update required");
                if (id < (mUrls.length - 1)) {
                    updateListTable(ids, context, id + 1, pnct_id, pnct_token, timestamp,
                            newUser, updateUserLists, api);
                }
            }
        } else if (id < (mUrls.length - 1)) {
            // Reached for ids not in ids, or when the data is recent; the method walks on without
            // a request.
            updateListTable(ids, context, id + 1, pnct_id, pnct_token, timestamp,
                    newUser, updateUserLists, api);
        } else if (updateUserLists) {
            // After the last index without a fetch, the user chain gets the same staleness result,
            // so recent data skips the user requests too.
            updateUserTable(context, 0, pnct_id, pnct_token, timestamp,
                    newUser, api, updateTable);
        }

    }

    /**
     * Each request waits up to 10 seconds and may be retried once; with a backoff multiplier of 1,
     * Volley doubles the timeout for that retry to 20 seconds.
     */
    private static JsonArrayRequest setTimeout(JsonArrayRequest req) {
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        req.setRetryPolicy(policy);
        return req;

    }

    /**
     * Maps the user-chain index to its content URI and hands the array to UpdateDBTask on the
     * thread pool; index 3 uses the parsed string "updateUserProfile" instead of a provider URI. A
     * null response becomes an empty array first, and an id outside 0..3 leaves uri null so
     * nothing runs.
     */
    private static void updateUserDatabase(final Context context, int id, JSONArray responseJSONArray,
                                           final JobteaseAPI mApi) {
        if (responseJSONArray == null) {
            try {
                responseJSONArray = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Uri uri = null;

        switch (id) {
            case 0:
                uri = JobteaseContentProvider.USERSKILLS_URI;
                break;
            case 1:
                uri = JobteaseContentProvider.TEASES_URI;
                break;
            case 2:
                uri = JobteaseContentProvider.PITCHES_URI;
                break;
            case 3:
                uri = Uri.parse("updateUserProfile");
                break;
        }
        if (uri != null) {
            new UpdateDBTask(context, id, responseJSONArray, null, mApi)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    }

    /**
     * Same pattern for the list chain: index 0..4 picks the list table in the order of mUrls in
     * updateListTable, and UpdateDBListTableTask receives newUser along with the array.
     */
    private static void updateDatabase(final Context context, int id, JSONArray responseJSONArray,
                                       boolean newUser) {
        if (responseJSONArray == null) {
            try {
                responseJSONArray = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Uri uri = null;

        switch (id) {
            case 0:
                uri = JobteaseContentProvider.JOBTYPE_URI;
                break;
            case 1:
                uri = JobteaseContentProvider.JOBEDUCATION_URI;
                break;
            case 2:
                uri = JobteaseContentProvider.JOBSECTOR_URI;
                break;
            case 3:
                uri = JobteaseContentProvider.JOBFUNCTION_URI;
                break;
            case 4:
                uri = JobteaseContentProvider.JOBSKILLS_URI;
                break;
        }

        if (uri != null) {
            new UpdateDBListTableTask(context, newUser, id, responseJSONArray, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }


    }

    /**
     * Writes value into the description of the info row whose _id equals id, and mirrors it to the
     * controller only when exactly one row changed. Ids 998 and 999 go to controller slots 10 and
     * 11; any other id uses its own number, so setUpdated(3, v) fills slot 3.
     */
    public static void setUpdated(Context context, int id, String value) {
        JobteaseUtil.log(TAG, "setUpdated", id + "_" + value);
        ContentValues newValues = new ContentValues();
        newValues.put("description", value);
        int updateCount = context.getContentResolver().update(
                JobteaseContentProvider.DBINFO_URI, newValues,
                "_id = " + id, null);
        if (updateCount == 1) {
            if (id == 998) {
                ApplicationController.getInstance().setLastUpdate(10, value);
            } else if (id == 999) {
                ApplicationController.getInstance().setLastUpdate(11, value);
            } else {
                ApplicationController.getInstance().setLastUpdate(id, value);
            }
        }
    }
}
