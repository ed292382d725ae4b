/*
 * Volley request that expects a JSON array and sends no body. It queues itself on AppController's
 * request queue as soon as it is constructed, so creating one sends it. Responses and errors go
 * straight to the listeners passed in, and headers supplied at construction replace Volley's
 * defaults.
 */
package com.ralnomex.talk24.util.volleyHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ralnomex.talk24.util.AppController;

import java.util.Map;

import org.json.JSONArray;

class ArrayRequest extends JsonArrayRequest {

    private final Response.Listener<JSONArray> listener;
    private final Response.ErrorListener errorListener;
    private Map<String, String> headers;

    ArrayRequest(int method, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener,
                 Map<String, String> headers) {
        super(method, url, null, listener, errorListener);

        this.headers = headers;
        this.listener = listener;
        this.errorListener = errorListener;

        // The fields are assigned before this call so that they are already set when the queue
        // reads the headers.
        AppController.getInstance().addToRequestQueue(this);
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null map is returned as given; RequestBuilder always supplies one.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy policy) {
        return super.setRetryPolicy(
                new DefaultRetryPolicy(0, 0, 1f));
    }
}
