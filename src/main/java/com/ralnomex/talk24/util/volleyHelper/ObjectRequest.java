/*
 * Volley request that sends an optional JSON object and parses the reply as a JSON object, queuing
 * itself on AppController's request queue when constructed. Before parsing, the raw
 * NetworkResponse goes to an optional ResponseCallback, so callers can read the status code and
 * headers alongside the parsed body. The parsed object then reaches the response listener. Headers
 * given at construction replace Volley's defaults, and retries are turned off.
 */
package com.ralnomex.talk24.util.volleyHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralnomex.talk24.util.AppController;

import java.util.Map;

import org.json.JSONObject;

class ObjectRequest extends JsonObjectRequest {

    private final Response.Listener<JSONObject> responseListener;
    private final Response.ErrorListener errorListener;
    private ResponseCallback responseCallback;
    private Map<String, String> headers;

    ObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> responseListener,
                  Response.ErrorListener errorListener, ResponseCallback responseCallback,
                  Map<String, String> headers) {

        super(method, url, body, responseListener, errorListener);

        this.headers = headers;
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.responseCallback = responseCallback;

        AppController.getInstance().addToRequestQueue(this);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        if (responseCallback != null) {
            responseCallback.onNetworkResponseReceived(response);
        }

        return super.parseNetworkResponse(response);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        responseListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Builder-made requests always carry a map here, so Volley's default headers are not used.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy policy) {
        // Any requested policy is replaced with a 0 ms initial timeout, zero retries and a
        // multiplier of 1.
        return super.setRetryPolicy(
                new DefaultRetryPolicy(0, 0, 1f));
    }
}
