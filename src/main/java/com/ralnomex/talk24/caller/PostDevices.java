/*
 * Registers a device for a user with the server and reports the outcome through a Handler. The
 * caller fills a Request, passes it with a user ID and handler to the constructor, then calls
 * call(). call() posts a JSON body built from the request to that user's devices endpoint and
 * registers this object for the network, object and error callbacks. The HTTP status captured from
 * the network response decides whether onResponse parses the body into a Response or passes it raw
 * to the handler.
 */
package com.ralnomex.talk24.caller;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;
import com.ralnomex.talk24.util.volleyHelper.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDevices implements com.android.volley.Response.ErrorListener,
        com.android.volley.Response.Listener<JSONObject>, ResponseCallback {
    private String userID;
    /**
     * HTTP status code written by onNetworkResponseReceived and read by onResponse; it stays 0 if
     * no network response was recorded, and onResponse then treats the reply as a non-200 status.
     */
    private int status;
    private Handler handler;
    private Request request;

    public PostDevices(String userID, Request request, Handler handler) {
        this.userID = userID;
        this.request = request;
        this.handler = handler;
    }

    /**
     * Maps the enums to the strings the server receives: ANDROID to "android", IOS to "ios",
     * LOGGED_IN to "LoggedIn", LOGGED_OUT to "LoggedOut". The remaining request fields are copied
     * as they are.
     */
    private JSONObject getBody(Request request) {
        String os = "android";
        String status = "unknown";
        switch (request.os) {
            case ANDROID:
                os = "android";
                break;

            case IOS:
                os = "ios";
                break;
        }
        switch (request.status) {
            case LOGGED_IN:
                status = "LoggedIn";
                break;

                case LOGGED_OUT:
                status = "LoggedOut";
                break;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("os", os);
            jsonObject.put("deviceStatus", status);
            jsonObject.put("osVersion", request.version);
            jsonObject.put("cmid", request.cmid);
            jsonObject.put("installOrgin", request.installOrigin);
            jsonObject.put("buildDate", request.buildDate);
            Log.d("SDF", jsonObject.toString());
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Reads _id and siptoken from the top level and five keys from the nested settings object. A
     * missing key makes getString or getJSONObject throw, and onResponse passes that exception to
     * the handler's onException.
     */
    private Response parse(JSONObject jsonObject) throws JSONException {
        Response response = new Response();
        response.id = jsonObject.getString("_id");
        response.sipToken = jsonObject.getString("siptoken");
        JSONObject settings = jsonObject.getJSONObject("settings");
        response.stun = settings.getString("stun");
        response.baseURL = settings.getString("baseUrl");
        response.sipURI = settings.getString("sipuri");
        response.forceUpdateURL = settings.getString("forceUpdateUrl");
        response.updateURL = settings.getString("updateUrl");
        return response;
    }

    /**
     * The body is built from the request when call() runs, so later changes to the Request are not
     * sent.
     */
    public void call() {
        RequestBuilder.build()
                .body(getBody(request))
                .post(Helper.endpoints.getDevicesURL(userID))
                .objectResponse(this)
                .networkResponse(this)
                .error(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        handler.onError(error);
    }

    @Override
    public void onNetworkResponseReceived(NetworkResponse networkResponse) {
        status = networkResponse.statusCode;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Only exactly 200 counts as success; any other code, such as 201, goes with the
            // unparsed body to onOtherStatus.
            if (status == 200) {
                handler.onSuccess(parse(response));
            } else {
                handler.onOtherStatus(status, response);
            }
        } catch (JSONException e) {
            handler.onException(e);
        }
    }


    public enum Status {
        LOGGED_IN, LOGGED_OUT
    }


    public enum OS {
        IOS, ANDROID
    }

    public static class Request {
        public OS os;
        public Status status;
        public String version;
        public String cmid;
        public String installOrigin;
        public String buildDate;

    }

    /**
     * Each reply reaches one method: onSuccess, onOtherStatus or onException from onResponse, or
     * onError from onErrorResponse.
     */
    public interface Handler {
        void onSuccess(Response response);

        void onOtherStatus(int status, JSONObject object);

        void onException(JSONException e);

        void onError(VolleyError error);
    }

    public static class Response {
        public String baseURL;
        public String stun;
        public String id;
        public String sipToken;
        public String sipURI;
        public String forceUpdateURL;
        public String updateURL;
    }

}
