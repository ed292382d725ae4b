/*
 * Assembles and sends a Volley request through chained calls. A verb method sets the method and
 * URL, optional calls add a body, headers and a raw-response callback, and one listener method
 * picks the response type. error() ends the chain and acts as the trigger: it constructs an
 * ObjectRequest, StringRequest or ArrayRequest, and each of these queues itself. It must therefore
 * be called last, and each error() call sends at most one request. Every request carries an
 * app-name header and the stored cookie string.
 */
package com.ralnomex.talk24.util.volleyHelper;

import static com.android.volley.Request.Method.DELETE;
import static com.android.volley.Request.Method.GET;
import static com.android.volley.Request.Method.POST;
import static com.android.volley.Request.Method.PUT;

import com.android.volley.Response;
import com.ralnomex.talk24.Helper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBuilder {
    private Response.ErrorListener errorListener;
    private Response.Listener<JSONObject> objectListener = null;
    private Response.Listener<String> stringListener = null;
    private Response.Listener<JSONArray> arrayListener = null;
    private String url;
    /**
     * Stays 0 if no verb method is called, and 0 is Volley's GET value.
     */
    private int method;
    private JSONObject body = null;
    private ResponseCallback responseCallback = null;

    private HashMap<String, String> headers = null;

    /**
     * The cookie comes from the "cookies" key in Helper.pairs, or is an empty string when that key
     * is absent. It is read once, at construction.
     */
    public RequestBuilder() {
        headers = new HashMap<>();
        headers.put("Rk-App-Name", "talk24");
        headers.put("Cookie", Helper.pairs.getString("cookies", ""));
    }

    public static RequestBuilder build() {
        return new RequestBuilder();
    }

    public RequestBuilder get(String url) {
        method = GET;
        this.url = url;
        return this;
    }

    public RequestBuilder post(String url) {
        method = POST;
        this.url = url;
        return this;
    }

    public RequestBuilder put(String url) {
        method = PUT;
        this.url = url;
        return this;
    }

    public RequestBuilder delete(String url) {
        method = DELETE;
        this.url = url;
        return this;
    }

    public RequestBuilder body(JSONObject body) {
        this.body = body;
        return this;
    }

    /**
     * Caller entries overwrite defaults with the same name; for example, passing a Cookie entry
     * replaces the stored one.
     */
    public RequestBuilder headers(HashMap<String, String> map) {
        headers.putAll(map);
        return this;
    }

    public RequestBuilder networkResponse(ResponseCallback callback) {
        responseCallback = callback;
        return this;
    }

    public RequestBuilder objectResponse(Response.Listener<JSONObject> objectListener) {
        this.objectListener = objectListener;
        return this;
    }

    public RequestBuilder stringResponse(Response.Listener<String> stringListener) {
        this.stringListener = stringListener;
        return this;
    }

    public RequestBuilder arrayResponse(Response.Listener<JSONArray> arrayListener) {
        this.arrayListener = arrayListener;
        return this;
    }

    /**
     * Calls made after this one do not change the request already sent. When several listeners are
     * set, the object listener wins, then string, then array. With none set, no request is created
     * and nothing is sent.
     */
    public RequestBuilder error(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        if (objectListener != null) {
            createObjectRequest();
        } else if (stringListener != null) {
            createStringRequest();
        } else if (arrayListener != null) {
            createArrayRequest();
        }

        return this;
    }

    private StringRequest createStringRequest() {
        return new StringRequest(method, url, body, stringListener, errorListener, responseCallback, headers);
    }

    private ObjectRequest createObjectRequest() {
        return new ObjectRequest(method, url, body, objectListener, errorListener, responseCallback, headers);
    }

    /**
     * The array request receives neither the body nor the network-response callback.
     */
    private ArrayRequest createArrayRequest() {
        return new ArrayRequest(method, url, arrayListener, errorListener, headers);
    }
}
