/*
 * Volley request that sends an optional JSON object as a UTF-8 body and delivers the reply as a
 * plain string. It queues itself on AppController's request queue as soon as it is constructed.
 * The raw NetworkResponse goes to the optional ResponseCallback before the string is parsed, and
 * the result then reaches the listener. Supplied headers replace Volley's defaults, and retries
 * are disabled.
 */
package com.ralnomex.talk24.util.volleyHelper;

import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.ralnomex.talk24.util.AppController;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class StringRequest extends com.android.volley.toolbox.StringRequest {

    private final Response.Listener<String> listener;
    private final Response.ErrorListener errorListener;
    /**
     * Kept as JSON and serialized only when Volley asks for the body.
     */
    private final JSONObject body;
    private ResponseCallback responseCallback;
    private HashMap<String,String> headers;

    StringRequest(int method, String url, JSONObject body, Response.Listener<String> listener,
                  Response.ErrorListener errorListener, @Nullable ResponseCallback responseCallback,
                  @Nullable HashMap<String,String> headers) {
        super(method, url, listener, errorListener);

        this.listener = listener;
        this.errorListener = errorListener;
        this.body = body;
        this.responseCallback = responseCallback;
        this.headers = headers;

        AppController.getInstance().addToRequestQueue(this);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        if (responseCallback != null) {
            responseCallback.onNetworkResponseReceived(response);
        }
        return super.parseNetworkResponse(response);
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body means no request body. Otherwise the JSON text is encoded as UTF-8; for
            // example, {"a":1} becomes 7 bytes.
            return body == null || body.toString() == null ? null : body.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        // Declares JSON for every request, including those sent without a body.
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy policy) {
        // The passed policy is ignored; requests use a 0 ms initial timeout and no retries.
        return super.setRetryPolicy(
                new DefaultRetryPolicy(0, 0, 1f));
    }
}
