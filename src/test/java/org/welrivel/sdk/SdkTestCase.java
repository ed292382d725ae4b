package org.welrivel.sdk;

import android.content.ComponentName;
import android.content.Intent;

import com.ralnomex.talk24.AppTestCase;

import org.junit.After;
import org.robolectric.Robolectric;
import org.welrivel.service.ABTOSipService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.Sip;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/*
 * The SDK's tests: a user of the stand-in, the SIP service created and its binder handed to
 * bindService (the host's part), the phone initialized through it and registered.
 */
public abstract class SdkTestCase extends AppTestCase {
    protected static final String USER = "9121230001";
    protected AbtoPhone phone;
    private ABTOSipService service;
    protected String domain;
    protected long accountId;
    protected volatile int registered;
    protected volatile String incoming;
    protected volatile int disconnected;

    @After
    public void destroySipService() {
        if (service != null) service.onDestroy();   // as Android does when the test's process ends
    }

    /** A user made on the stand-in as temp-pass makes it. */
    protected StandIn.User newUser(String number) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/auth/temp-pass").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"mobile\":\"0098" + number + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        return server.user(number);
    }

    protected void registerPhone() throws Exception {
        String token = newUser(USER).sipToken;
        Intent intent = new Intent(app, ABTOSipService.class);
        service = Robolectric.buildService(ABTOSipService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ABTOSipService.class), service.onBind(intent));
        phone = ((AbtoApplication) app).getAbtoPhone();
        domain = server.sipDomain();
        accountId = phone.getConfig().addAccount(domain, null, USER, token, null, null, 300, true);
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            public void onRegistered(long id) { registered++; }
            public void onRegistrationFailed(long id, int code, String text) { }
            public void onUnRegistered(long id) { }
        });
        phone.setIncomingCallListener((contact, acc) -> incoming = contact + " " + acc);
        phone.setCallDisconnectedListener((contact, id, code) -> disconnected = code);
        phone.initialize();
        waitFor(phone::isActive);
        phone.register();
        waitFor(() -> registered == 1);
    }

    /** The stand-in calls the phone from the line; the phone answers: the call is up on both sides. */
    protected Sip.Dialog answeredCall(String line) throws Exception {
        incoming = null;
        boolean[] connected = {false};
        phone.setCallConnectedListener(contact -> connected[0] = true);
        Sip.Dialog d = server.sip().call(USER, line);
        waitFor(() -> incoming != null);
        assertEquals("<sip:" + line + "@" + domain + "> " + accountId, incoming);
        phone.answerCall(200, false);
        waitFor(() -> connected[0] && d.state().equals("up"));
        assertEquals(200, (int) d.status().get());
        return d;
    }

    /** The last request of the method the stand-in received. */
    protected Sip.Msg last(String method) {
        Sip.Msg found = null;
        for (Sip.Msg m : server.sip().received()) if (m.method().equals(method)) found = m;
        return found;
    }
}
