/*
 * Sends a JSON object as a POST body through the app-wide Volley queue and reports the outcome
 * through a ResponseCallback. Success and failure both reach the callback's single method, and the
 * caller's Status object is updated in place first.
 */
package unnamed;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.gov.seltetia.ApplicationController;

import org.json.JSONObject;

public class RequestSender {

    private static final String TAG = "od";
    private Context context;

    public RequestSender(Context context) {
        this.context = context;
    }

    public void sendRequest(String url, JSONObject params, final Status status,
                            final ResponseCallback callback) {
        // Only spaces are escaped, to %20; other characters in the URL pass through unchanged.
        final String urlString = url.replaceAll(" ","%20");
        try {
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    urlString,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The status is set to 200 before the callback runs. If the
                                // callback throws, the same callback runs again with a null
                                // response and REQUEST_FAILED, so it can be called twice for one
                                // request.
                                status.setStatusCode(200);
                                callback.onResponse(urlString, response, status);
                            } catch (Exception e) {
                                status.setStatusCode(ErrorCode.REQUEST_FAILED);
                                callback.onResponse(urlString, null, status);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    status.setStatusCode(ErrorCode.REQUEST_FAILED);
                    callback.onResponse(urlString, null, status);
                }
            });
            // 30-second timeout, no retries, backoff multiplier 1.0.
            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    1.0F));
            ApplicationController.getInstance().addToRequestQueue(jsonObjRequest);
        } catch (Exception e) {
        }
    }
}
