/*
 * Checks which PostDevices.Handler callback each kind of reply reaches, and how os and status are
 * named in the request body. post builds a request, calls PostDevices and waits until the Recorder
 * holds a result. tinyServer points the API base at a local HttpServer that answers every request
 * with one fixed status and body, and it keeps the last request body. A 201 reaches onOtherStatus
 * with the parsed body, and a 200 missing settings reaches onException. A refused status or a
 * non-JSON body reaches onError. Helper is initialized before each test, and any local server is
 * stopped after it.
 */
package com.ralnomex.talk24.caller;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.Helper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static com.ralnomex.talk24.caller.PostDevices.OS.ANDROID;
import static com.ralnomex.talk24.caller.PostDevices.OS.IOS;
import static com.ralnomex.talk24.caller.PostDevices.Status.LOGGED_IN;
import static com.ralnomex.talk24.caller.PostDevices.Status.LOGGED_OUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/* Where each kind of devices reply goes, and the request body's os and status names. */
public class PostDevicesTest extends AppTestCase {
    private HttpServer tiny;
    /**
     * The handler thread writes this field and the test thread reads it after the callback, hence
     * volatile.
     */
    private volatile String tinyGot;

    private static class Recorder implements PostDevices.Handler {
        volatile String result;
        volatile Object value;

        /**
         * value is written before result, and post waits for result to be non-null, so value is
         * visible once the wait ends.
         */
        private void set(String r, Object v) { value = v; result = r; }
        public void onSuccess(PostDevices.Response r) { set("success", r); }
        /**
         * The status goes into the result string so that tests can tell which non-200 code
         * arrived.
         */
        public void onOtherStatus(int status, JSONObject o) { set("other " + status, o); }
        public void onException(JSONException e) { set("exception", e); }
        public void onError(VolleyError e) { set("error", e); }
    }

    @Before
    public void initialize() { Helper.initialize(app); }

    @After
    public void stopTiny() { if (tiny != null) tiny.stop(0); }

    private Recorder post(String userId, PostDevices.OS os, PostDevices.Status status) throws Exception {
        PostDevices.Request request = new PostDevices.Request();
        request.os = os;
        request.status = status;
        request.cmid = "cm1";
        final Recorder recorder = new Recorder();
        new PostDevices(userId, request, recorder).call();
        // The callback fires on another thread, so post polls until any callback has recorded a
        // result.
        waitFor(() -> recorder.result != null);
        return recorder;
    }

    /** Points the app at a server answering every request with this status and body. */
    private void tinyServer(int status, String body) throws Exception {
        tiny = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tiny.createContext("/", ex -> {
            tinyGot = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The exact byte length is sent, so the reply carries a Content-Length matching the
            // body.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        tiny.start();
        // Only Helper.endpoints is changed, so tests that skip tinyServer keep the endpoint Helper
        // set up.
        Helper.endpoints.setBaseApi("http://127.0.0.1:" + tiny.getAddress().getPort());
    }

    @Test
    public void anotherSuccessStatusGoesToOnOtherStatus() throws Exception {
        tinyServer(201, "{\"queued\":true}");
        Recorder r = post("u1", IOS, LOGGED_OUT);
        assertEquals("other 201", r.result);
        assertTrue(((JSONObject) r.value).getBoolean("queued"));
        JSONObject sent = new JSONObject(tinyGot);
        // IOS and LOGGED_OUT must be written as "ios" and "LoggedOut" under the keys os and
        // deviceStatus.
        assertEquals("ios/LoggedOut", sent.getString("os") + "/" + sent.getString("deviceStatus"));
    }

    @Test
    public void okReplyMissingSettingsGoesToOnException() throws Exception {
        tinyServer(200, "{\"_id\":\"d1\",\"siptoken\":\"t\"}");
        // The 200 body has _id and siptoken but no settings, so building the Response fails with a
        // JSONException.
        assertEquals("exception", post("u1", ANDROID, LOGGED_IN).result);
    }

    @Test
    public void refusedStatusOrNonJsonReplyGoesToOnError() throws Exception {
        // the stand-in refuses a device post for a user that is not signed in
        Recorder refused = post("someone-else", ANDROID, LOGGED_IN);
        assertEquals("error", refused.result);
        // The VolleyError keeps the refusing status, 401, in networkResponse.
        assertEquals(401, ((VolleyError) refused.value).networkResponse.statusCode);

        tinyServer(200, "not json");
        Recorder garbled = post("u1", ANDROID, LOGGED_IN);
        assertEquals("error", garbled.result);
        // A 200 whose body is not JSON comes back as Volley's ParseError through onError, not
        // through onException.
        assertTrue(garbled.value instanceof ParseError);
    }
}
