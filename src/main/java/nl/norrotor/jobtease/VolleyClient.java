/*
 * Gives callers access to a Volley RequestQueue held by the implementer.
 */
package nl.norrotor.jobtease;

import com.android.volley.RequestQueue;

public interface VolleyClient {
    public RequestQueue getRequestQueue();
}
