/*
 * Sends an optional JSON body with the two pnct headers and parses the reply into a JSONObject.
 * Empty 200 bodies are mapped to a placeholder object. On the error side, HTTP 400 responses are
 * rewritten into a VolleyError whose message is taken from the body's "errors" object. The
 * multipart subclass reuses the headers, the response parsing and the error rewriting.
 */
package nl.norrotor.jobtease.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonObjectRequest extends JsonObjectRequest {

    private String pnct_id;
    private String pnct_token;


    /**
     * Without a method argument, the Volley superclass picks the HTTP method from whether
     * jsonObject is null.
     */
    public MyJsonObjectRequest(String url, String pnct_id, String pnct_token, JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonObject, listener, errorListener);

        this.pnct_id = pnct_id;
        this.pnct_token = pnct_token;
    }

    public MyJsonObjectRequest(int method, String url, String pnct_id, String pnct_token, JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonObject, listener, errorListener);

        this.pnct_id = pnct_id;
        this.pnct_token = pnct_token;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only the pnct headers are returned. No other headers from the superclass are merged in.
        return setHeaderParams(pnct_id, pnct_token);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return getCustomResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Volley passes the error through here before it reaches the error listener, so the
        // returned value replaces the original.
        return getCustomError(volleyError);
    }

    private Map<String, String> setHeaderParams(String pnct_id, String pnct_token) {
        Map<String, String> headerParams = new HashMap<String, String>();

        headerParams.put("pnct-id", pnct_id);
        headerParams.put("pnct-token", pnct_token);

        return headerParams;
    }

    private Response<JSONObject> getCustomResponse(NetworkResponse response) {
        try {
            String jsonString = null;
            if (response != null) {
                if (response.data != null) {
                    switch (response.statusCode) {
                        case 200:
                            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                            // An empty body, or a body that is just two quote characters, becomes
                            // {"result":null}. Callers then get an object whose "result" is null
                            // instead of a parse error.
                            if (jsonString.isEmpty() || jsonString.equals("\"\"")) {
                                jsonString = new String("{\"result\":null}");
                            }

                            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            }

            // Non-200 statuses are parsed as-is, so their body must be a JSON object or the caller
            // gets a ParseError.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    private VolleyError getCustomError(VolleyError volleyError) {
        try {
            String jsonString;
            String errorMessage = "";

            // networkResponse is null when no HTTP response was received; in that case the error
            // passes through unchanged.
            NetworkResponse response = volleyError.networkResponse;

            if (response != null) {
                if (response.data != null) {
                    // Only status 400 is rewritten; any other status keeps the original error.
                    switch (volleyError.networkResponse.statusCode) {
                        case 400:
                            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                            JSONObject jsonErrorResponse = new JSONObject(jsonString);

                            if (jsonErrorResponse.has("errors")) {
                                JSONObject jsonErrors = jsonErrorResponse.getJSONObject("errors");

                                if (jsonErrors != null) {
                                    // Uses the value under the first name that names() reports.
                                    // For example, {"errors":{"email":["taken"]}} gives the
                                    // message ["taken"].
                                    errorMessage = jsonErrors.get(jsonErrors.names().getString(0)).toString();
                                }
                            }

                            // The message stays empty when there is no "errors" key. The new error
                            // carries no networkResponse, so the status and body are no longer
                            // available to the listener.
                            volleyError = new VolleyError(errorMessage);
                            break;
                    }
                }
            }

        } catch (UnsupportedEncodingException | JSONException e) {

        }

        // When the 400 body cannot be decoded or parsed, the exception is swallowed and the
        // original error is returned.
        return volleyError;
    }
}
