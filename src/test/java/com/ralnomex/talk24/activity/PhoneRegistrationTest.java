/*
 * Checks the SIP registration that opening the main screen starts. On success, a REGISTER with
 * digest credentials for SIP_USER creates a server binding and enables the call button. A stale
 * session makes registration fail: the PhoneInterface callback is reached and the screen stays
 * open. Logging out sends a REGISTER with Expires 0, clears the binding and finishes the main
 * screen. lastRegister keeps the latest REGISTER received, so assertions read the final attempt.
 */
package com.ralnomex.talk24.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.PhoneTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.util.PhoneInterface;
import com.ralnomex.talk24.util.PhoneManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/* Job 8: the main screen registers the phone; a refused registration and an unregistration. */
public class PhoneRegistrationTest extends PhoneTestCase {
    private Sip.Msg lastRegister() {
        Sip.Msg last = null;
        // Scans every received message and keeps overwriting, so the result is the latest
        // REGISTER. If none arrived it returns null, and the header checks throw
        // NullPointerException.
        for (Sip.Msg m : server.sip().received()) if (m.method().equals("REGISTER")) last = m;
        return last;
    }

    @Test
    public void mainScreenRegistersThePhoneWithDigestAndEnablesTheCallButton() throws Exception {
        // One-element array so the lambda can store the message, because lambdas capture only
        // effectively final locals.
        final String[] initialized = {null};
        Helper.initialize(app);
        PhoneManager.getInstance().setOnInitializeState((state, message) -> initialized[0] = message);
        Base base = openMainScreen(true);
        View call = base.findViewById(R.id.call_button);
        // Waits for both the server binding and the enabled button, so neither assertion runs
        // ahead of the asynchronous registration.
        waitFor(() -> server.sip().bindings().containsKey(SIP_USER) && call.isEnabled());
        assertEquals("Initialization success", initialized[0]);
        assertTrue(lastRegister().header("Authorization").contains("username=\"" + SIP_USER + "\""));
        assertEquals(1f, call.getAlpha(), 0f);
    }

    @Test
    public void refusedRegistrationReachesTheCallbacks() throws Exception {
        // an expired session: the devices call is refused, the SIP token of an earlier session is used
        app.getSharedPreferences("pairs", Context.MODE_PRIVATE).edit().putString("cookies", "sid=expired")
                .putString("sip_token", "stale").putString("sipURI", server.sipDomain()).commit();
        final boolean[] failed = {false};
        Helper.initialize(app);   // as the first screen does, before the phone manager is made
        PhoneManager.getInstance().registrationCallback(new PhoneInterface() {
            public void onRegistrationFailed() { failed[0] = true; }
            public void onSuccessfulRegister() { }
            public void onUnRegistered() { }
        });
        Base base = openMainScreen(true);
        waitFor(() -> failed[0]);
        assertTrue(lastRegister().header("Authorization").contains("username=\"" + SIP_USER + "\""));
        // The REGISTER carried the user's name, yet no binding exists, which shows the server
        // refused it.
        assertTrue(server.sip().bindings().isEmpty());
        assertFalse(base.isFinishing());
    }

    @Test
    public void logoutUnregistersThePhoneAndClosesTheMainScreen() throws Exception {
        Base base = registeredMainScreen();
        // Menu item 6 is the logout entry in this test; the positive button of its confirmation
        // dialog carries out the logout.
        tapMenuItem(base, 6);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.sip().bindings().isEmpty() && base.isFinishing());
        assertEquals("0", lastRegister().header("Expires"));
    }
}
