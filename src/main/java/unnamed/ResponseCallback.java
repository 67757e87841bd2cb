/*
 * Receives a request's URL, its JSON response or null, and its status.
 */
package unnamed;

import org.json.JSONObject;

public interface ResponseCallback {
    public void onResponse(String url, JSONObject response, Status status);
}
