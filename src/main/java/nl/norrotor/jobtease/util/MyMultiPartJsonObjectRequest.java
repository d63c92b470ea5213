/*
 * Uploads a file together with the fields of a JSON object as a multipart form, instead of a JSON
 * body. It keeps the parent's pnct headers, response parsing and error rewriting. The constructor
 * fills one multipart entity. Volley then reads both the content type and the body bytes from that
 * same entity.
 */
package nl.norrotor.jobtease.util;

import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMultiPartJsonObjectRequest extends MyJsonObjectRequest {
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * A null boundary lets the library generate one. UTF-8 is used as the charset for the part
     * headers.
     */
    private MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(PROTOCOL_CHARSET));


    public MyMultiPartJsonObjectRequest(String url, String pnct_id, String pnct_token, File file, String filename, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, pnct_id, pnct_token, jsonRequest, listener, errorListener);

        // The file part is named by the filename argument and is added before the JSON fields.
        entity.addPart(filename, new FileBody(file));

        Iterator<String> keysIter = jsonRequest.keys();
        while (keysIter.hasNext()) {
            try {
                String key = keysIter.next();
                // Each JSON key becomes a text part holding its string value. A key whose value
                // getString rejects is skipped by the catch below.
                String value = jsonRequest.getString(key);
                try {
                    entity.addPart(key, new StringBody(value, Charset.forName(PROTOCOL_CHARSET)));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                continue;
            }
        }
    }

    @Override
    public String getBodyContentType() {
        // The content type carries the entity's boundary, so it must come from the same entity
        // that getBody writes.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        // The entity is serialized again on each call. On IOException, whatever bytes were already
        // written are returned.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }
}
