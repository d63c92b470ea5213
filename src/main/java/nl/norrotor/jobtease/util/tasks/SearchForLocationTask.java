/*
 * Turns either a place name or a latitude/longitude pair into readable address text on a
 * background thread, then hands that text to a listener. doInBackground tries the platform
 * Geocoder first. When the Geocoder yields nothing, it falls back to the web geocoding URLs held
 * in string resources, sending each request through the shared Volley queue via geoCode and
 * blocking for the reply. A name is geocoded to coordinates and then reverse geocoded, while a
 * coordinate pair goes straight to reverse geocoding, and address picks the text out of the JSON
 * reply. Any failure along the way leaves the localized no-match string as the result.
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

import nl.norrotor.jobtease.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Execute once with one string (a place name) or two strings (latitude, longitude); any other
 * count skips both lookups and returns the no-match text.
 */
public class SearchForLocationTask extends AsyncTask<String, Void, String> {
    private static final String TAG = SearchForLocationTask.class.getSimpleName();
    Context mContext;
    /**
     * Set only in the one-argument case, holding the name with the country suffix; both the
     * Geocoder and the web lookup read it.
     */
    String mAddress;
    RequestQueue mRequestQueue;
    /**
     * The constructor leaves this null, so onPostExecute reports only when a caller has assigned
     * it.
     */
    SearchForLocationTaskEventListener mListener;

    public interface SearchForLocationTaskEventListener {
        void onFinish(String result);
    }

    public SearchForLocationTask(Context context, RequestQueue requestQueue) {
        this.mContext = context;
        this.mRequestQueue = requestQueue;
    }

    protected String doInBackground(String... params) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "doInBackground");
        }

        if (params.length == 1) {
            // The country suffix narrows name lookups, for example "Utrecht" becomes "Utrecht,
            // Nederland".
            mAddress = params[0].concat(", Nederland");
        }

        // Default result, returned unchanged whenever every lookup fails or the argument count is
        // neither one nor two.
        String returnedLocation = mContext.getString(R.string.s07_job_location_nomatch);

        // Try with Geocoder first
        String formattedAddress = "";
        List<Address> addresses = null;
        // Without a Geocoder backend this block is skipped and the web service is the only route.
        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(mContext);
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Using geocoder");
            }
            try {
                if (params.length == 1) {
                    // Up to three candidates are requested, but only the first is used below.
                    addresses = geocoder.getFromLocationName(mAddress, 3);
                } else if (params.length == 2) {
                    // A non-numeric coordinate throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so it is caught below and the web fallback runs
                    // with the raw strings.
                    Double latitude = Double.parseDouble(params[0]);
                    Double longitude = Double.parseDouble(params[1]);

                    addresses = geocoder.getFromLocation(latitude, longitude, 3);
                }
            }
            catch (IOException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error geocoding address", e);
                }
            }
            catch (IllegalArgumentException e) {
                // Also raised for out-of-range coordinates; either way addresses stays null and
                // the web fallback runs.
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error geocoding address", e);
                }
            }
        }

        if (addresses != null && !addresses.isEmpty()) {
            // The first match's first two address lines are joined with ", ", or its only line.
            formattedAddress = addresses.get(0).getAddressLine(0);
            // getMaxAddressLineIndex() is the last line's index, so a value above zero means a
            // second line exists; lines "Street 1" and "1000 AA City" give "Street 1, 1000 AA
            // City".
            if (addresses.get(0).getMaxAddressLineIndex() > 0) {
                formattedAddress += ", " + addresses.get(0).getAddressLine(1);
            }
            returnedLocation = formattedAddress;
        } else {
            // Geocoder gave no result, fall back to the geocode web service
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Using geocoder failed, try using google");
            }

            JSONObject geoResults;
            if (params.length == 1) {
                String utf8Address = "";
                try {
                    // Encoding escapes spaces and commas for the URL; if the charset lookup
                    // failed, utf8Address would stay empty and the request would carry no query.
                    utf8Address = URLEncoder.encode(mAddress, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "", e);
                    }
                }
                String url = mContext.getResources().getString(R.string.geocodeUrl) + utf8Address;
                // geoCode blocks this thread until a reply or error arrives; null means no usable
                // JSON.
                geoResults = geoCode(url);
                if (geoResults != null) {
                    try {
                        // The first match's coordinates, as "lat,lng", are looked up in reverse.
                        JSONObject location = geoResults.getJSONArray("results").getJSONObject(0)
                                .getJSONObject("geometry").getJSONObject("location");
                        // For example lat 52.09 and lng 5.12 give "52.09,5.12", appended unencoded
                        // to the reverse geocode URL.
                        formattedAddress = location.getDouble("lat") + "," + location.getDouble("lng");
                    } catch (JSONException e) {
                        // An empty results array makes getJSONObject(0) throw, which ends the
                        // lookup here with the no-match text.
                        return returnedLocation;
                    }
                    url = mContext.getResources().getString(R.string.reverseGeocodeUrl) + formattedAddress;
                    geoResults = geoCode(url);
                    if (geoResults != null) {
                        returnedLocation = address(geoResults, returnedLocation);
                    }
                }
            } else if (params.length == 2) {
                // The caller's two strings are appended verbatim, so they must already be plain
                // decimal numbers.
                String url = mContext.getResources().getString(R.string.reverseGeocodeUrl)
                        + params[0]
                        + ","
                        + params[1];
                geoResults = geoCode(url);
                if (geoResults != null) {
                    returnedLocation = address(geoResults, returnedLocation);
                }
            }
        }
        return returnedLocation;
    }

    /** The first result's formatted_address, or noMatch when the response has none. */
    private String address(JSONObject geoResults, String noMatch) {
        JSONArray results = geoResults.optJSONArray("results");
        JSONObject first = results == null ? null : results.optJSONObject(0);
        // The opt methods return null or the fallback instead of throwing, so a missing results
        // array, an empty array or a missing formatted_address all yield noMatch.
        return first == null ? noMatch : first.optString("formatted_address", noMatch);
    }

    private JSONObject geoCode(String url) {
        // The future serves as both success and error listener, so get() returns the parsed body
        // or throws ExecutionException wrapping the Volley error.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        try {
            JsonRequest<JSONObject> jsObjRequest = new JsonRequest<JSONObject>(Request.Method.GET,
                    url,
                    "",
                    future,
                    future) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    JSONObject json = null;
                    String jsonString = new String(response.data);
                    // An empty or unparseable body still counts as success with a null object, so
                    // callers see null rather than an exception.
                    if (!TextUtils.isEmpty(jsonString)) {
                        try {
                            json = new JSONObject(jsonString);
                        } catch (JSONException e) {
                            // Do nothing
                        }
                    }
                    // parseCacheHeaders lets Volley cache the reply according to its HTTP headers.
                    return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            Request rq = mRequestQueue.add(jsObjRequest);
            // Linking the request lets a cancelled future cancel the queued request.
            future.setRequest(rq);
            // Blocks the calling thread, without a timeout, until Volley delivers a result or an
            // error.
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
        // Interruption and request errors both end in null, which doInBackground treats as no
        // reply.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onPostExecute");
        }
        super.onPostExecute(result);

        // Runs on the UI thread; with no listener the result is dropped.
        if (mListener != null) {
            mListener.onFinish(result);
        }
    }
}
