/*
 * Resolves a free-text address to a LatLng on a background thread and hands it to the listener on
 * the main thread. doInBackground appends the country to params[0] and first tries the platform
 * Geocoder. Only if that is unavailable, fails or finds nothing does it URL-encode the address,
 * request the geocode web service named in a string resource through the application's shared
 * Volley queue, and read the coordinates of the first result. If neither path yields coordinates,
 * the result is null.
 */
package nl.norrotor.jobtease.util.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.util.ApplicationController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Search for latitude and longitude based on address.  </b><br>
 * 
 * 
 *
 */
public class SearchForLatLonTask extends AsyncTask<String, Void, LatLng> {

    private static final String TAG = SearchForLatLonTask.class.getSimpleName();

    Context mContext;
    SearchForLatLonTaskEventListener mListener;
    /**
     * Set in doInBackground; both lookup paths use this address with the country already appended.
     */
    String mAddress;

    public interface SearchForLatLonTaskEventListener {
        public abstract void onFinish(LatLng location);
    }

    public SearchForLatLonTask(Context context, SearchForLatLonTaskEventListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected LatLng doInBackground(String... params) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "doInBackground");
        }

        // Init fullAddress to search for
        mAddress = params[0].concat(", Nederland");

        List<Address> addressList = null;
        // isPresent is false when the device has no geocoding backend; addressList then stays null
        // and the web service is used directly.
        if (Geocoder.isPresent()) {
            // Create geocoder object
            Geocoder geocoder = new Geocoder(mContext);

            // Request location
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Using geocoder");
            }

            try {
                // Asks for at most 3 matches, but only the first is used; either caught exception
                // leaves addressList null, so the web service is tried next.
                addressList = geocoder.getFromLocationName(mAddress, 3);

            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error geocoding address", e);
                }

            } catch (IllegalArgumentException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error geocoding address", e);
                }
            }
        }

        LatLng location;
        // An empty list counts as no match, just as null does, and leads to the web service.
        if ((addressList != null) && !addressList.isEmpty()) {
            // Return found address
            location = new LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude());

        } else {
            // Request the address using google api
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Using geocoder failed, try using google");
            }

            // Convert the address to format google accepts
            String utf8EncodedAddress = "";
            try {
                // Encoding turns spaces into + and commas into %2C, so "Damrak 1, Nederland"
                // becomes "Damrak+1%2C+Nederland", and this text is appended directly to the
                // resource string.
                utf8EncodedAddress = URLEncoder.encode(mAddress, "utf-8");
            } catch (UnsupportedEncodingException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "", e);
                }
            }

            // Create and init url
            String url = mContext.getResources().getString(R.string.geocodeUrl) + utf8EncodedAddress;

            // Request geocode
            JSONObject response = geoCode(url);

            // Convert json to usable string format
            if (response != null) {
                String latLng = getLatLngFromGoogleJson(response);
                // The coordinates pass through the string "lat,lon". For example, "52.37,4.89"
                // splits into latitude 52.37 and longitude 4.89. No location gives null.
                location = latLng == null ? null : new LatLng(Double.valueOf(latLng.split(",")[0]), Double.valueOf(latLng.split(",")[1]));
            } else {
                // A failed request or an empty or unparsable body also gives null.
                location = null;
            }
        }

        return location;
    }

    private JSONObject geoCode(String url) {
        // The future is both the success listener and the error listener, so get() either returns
        // the parsed body or throws ExecutionException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        try {
            JsonRequest<JSONObject> addressRequest = new JsonRequest<JSONObject>(Request.Method.GET, url, "", future, future) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    JSONObject jsonResponse = null;

                    // The platform default charset decodes the body; an empty or unparsable body
                    // becomes a successful null response.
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

            // Uses the application-wide queue rather than one passed in; get() without arguments
            // blocks this background thread until Volley answers.
            future.setRequest(ApplicationController.getInstance().getRequestQueue().add(addressRequest));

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

    /**
     * Reads results[0].geometry.location and formats it as "lat,lon", the order the caller splits
     * on; null when the response holds no such location.
     */
    private String getLatLngFromGoogleJson(JSONObject jsonObject) {
        // The zero defaults are never returned: both are overwritten, or a JSON error returns null
        // first.
        double lon = 0;
        double lat = 0;

        try {
            // getJSONObject(0) throws JSONException on an empty results array, so a response with
            // no matches ends as null.
            lon = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry")
                    .getJSONObject("location").getDouble("lng");

            lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry")
                    .getJSONObject("location").getDouble("lat");

        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error parsing google response", e);
            }
            return null;
        }

        // Doubles print as, for example, "52.37,4.89"; a value in exponent form such as 1.0E-4
        // still parses back with Double.valueOf.
        return lat + "," + lon;
    }

    @Override
    protected void onPostExecute(LatLng result) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onPostExecute");
        }
        super.onPostExecute(result);

        // With no listener, the location is dropped.
        if (mListener != null) {
            mListener.onFinish(result);
        }
    }
}
