/*
 * Fetches a JSON array with Volley, sending the two pnct headers on every request and always
 * turning the body into a JSONArray. Status 200 with an empty body gives an empty array. Any other
 * body is decoded with the charset from the response headers and wrapped in brackets when it does
 * not already start with '['. Encoding and JSON failures reach the error listener as a ParseError.
 */
package nl.norrotor.jobtease.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyJsonArrayRequest extends JsonArrayRequest {

    private String pnct_id;
    private String pnct_token;

    public MyJsonArrayRequest(String url, String pnct_id, String pnct_token, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        this.pnct_id = pnct_id;
        this.pnct_token = pnct_token;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The map comes only from setHeaderParams, so the request carries just the two pnct
        // headers.
        return setHeaderParams(pnct_id, pnct_token);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        return getCustomArrayResponse(response);
    }

    /**
     * A new map is built on each call; a null id or token is stored as a null value.
     */
    private Map<String, String> setHeaderParams(String pnct_id, String pnct_token) {
        Map<String, String> headerParams = new HashMap<>();

        headerParams.put("pnct-id", pnct_id);
        headerParams.put("pnct-token", pnct_token);

        return headerParams;
    }

    private Response<JSONArray> getCustomArrayResponse(NetworkResponse response) {
        try {
            if (response != null) {
                if (response.data != null) {
                    // Only a 200 with a zero-length body returns early; any other status, or a 200
                    // with content, falls through to the generic parse below.
                    switch (response.statusCode) {
                        case 200:
                            String strRespons = "[]";
                            if (response.data.length == 0) {
                                String jsonString = new String(strRespons);
                                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                            }
                            break;
                    }
                }
            }

            try {
                // Reached for every non-empty body and for every non-200 status, with the body
                // decoded using the Content-Type charset.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                // Only the first raw character is checked, with no trimming. For example, {"a":1}
                // becomes [{"a":1}], a one-element array, and a body with leading whitespace is
                // also wrapped.
                if (jsonString.startsWith("[")) {
                    return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    return Response.success(new JSONArray(String.format("[%s]", jsonString)), HttpHeaderParser.parseCacheHeaders(response));
                }

            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }

        } catch(JSONException e) {
            // Malformed JSON on either path is reported as a ParseError, just like an encoding
            // failure.
            return Response.error(new ParseError(e));
        }
    }
}
