/*
 * Looks up one address record through a JSON web service, either by postcode and house number or
 * by latitude and longitude, and passes the first match to the listener on the main thread.
 * doInBackground builds the URL from a string resource and the params. geoCode then blocks on a
 * Volley request placed on the RequestQueue given to the constructor, and the first result is
 * tagged with the constructor's id under the key jlId. An unknown mode, a failed request, an
 * unreadable body or an empty result all become null.
 */
package nl.norrotor.jobtease.util.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;

import nl.norrotor.jobtease.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Search for Address.  </b><br>
 * 
 * 
 *
 */
public class SearchForAddressTask extends AsyncTask<String, Void, JSONObject> {

    private static final String TAG = SearchForAddressTask.class.getSimpleName();

    Context mContext;
    SearchForAddressTaskEventListener mListener;
    RequestQueue mRequestQueue;
    int mId;

    public interface SearchForAddressTaskEventListener {
        public abstract void onFinish(JSONObject jsonObject);
    }

    public SearchForAddressTask(Context context, RequestQueue requestQueue, SearchForAddressTaskEventListener listener,
            int id) {
        mContext = context;
        mRequestQueue = requestQueue;
        mListener = listener;
        mId = id;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "doInBackground");
        }

        // Create and init url
        String url = String.format(mContext.getResources().getString(R.string.pstcdUrl), params[2]);
        // params[2] is the mode and is also put into the resource URL, while params[0] and
        // params[1] are appended as given; for example, mode address with 1234AB and 10 appends
        // sixpp=1234AB&streetnumber=10.
        if (params[2].equals("address")) {
            url = url.concat("sixpp=").concat(params[0]).concat("&streetnumber=").concat(params[1]);

        } else if (params[2].equals("geo")) {
            url = url.concat("lat=").concat(params[0]).concat("&lng=").concat(params[1]);

        } else {
            // Any other mode returns null before a request is made.
            return null;
        }

        // Request geocode
        JSONObject results = geoCode(url);

        // Parse result
        if (results != null) {
            try {
                // A missing status, total or results key throws JSONException, which is caught
                // below and gives null; status must be the string ok and total at least 1.
                if (results.get("status").equals("ok") && results.getInt("total") > 0) {
                    JSONObject jsonObject = results.getJSONArray("results").getJSONObject(0);
                    // The id is added to the first result object itself, and that object is
                    // returned.
                    jsonObject.put("jlId", mId);
                    return jsonObject;
                }
            } catch (JSONException e) {

            }
        }
        return null;
    }

    private JSONObject geoCode(String url) {
        // The future is both the success listener and the error listener, so get() either returns
        // the parsed body or throws ExecutionException around the Volley error.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        try {
            JsonRequest<JSONObject> addressRequest = new JsonRequest<JSONObject>(Request.Method.GET, url, "", future, future) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    JSONObject jsonResponse = null;

                    // new String(bytes) uses the platform default charset; an empty body or
                    // unparsable JSON yields a successful null response, which doInBackground
                    // treats as no result.
                    String jsonString = new String(response.data);

                    if (!TextUtils.isEmpty(jsonString)) {
                        try {
                            jsonResponse = new JSONObject(jsonString);
                        } catch (JSONException e) {
                        }
                    }

                    return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));

                }
            };

            // The future is told which request it belongs to; get() without arguments then blocks
            // this background thread until Volley delivers a response or an error.
            future.setRequest(mRequestQueue.add(addressRequest));

            return future.get();

        } catch (InterruptedException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "", e);
            }
        } catch (ExecutionException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "", e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        if (mListener != null) {
            // The result is logged only when present, but the listener is called even when it is
            // null.
            if (result != null) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "onPostExecute:" + result.toString());
                }
            }
            mListener.onFinish(result);
        } else {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "onPostExecute: null");
            }
        }
    }
}
