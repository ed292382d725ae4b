/*
 * Tests the support screen (ChatActivity) reached through row 4 of Base's side menu. box1 opens
 * the support web page in WebViewScreen, and box2 calls 7131 through NewCall when the phone is set
 * up. Helpers come from PhoneTestCase: next builds the activity the given screen started, started
 * is read as that intent, line drives the far end of a call, and received tells whether the SIP
 * server got a given request.
 */
package com.ralnomex.talk24.activity;

import android.content.Intent;
import android.view.View;

import com.ralnomex.talk24.PhoneTestCase;
import com.ralnomex.talk24.R;

import org.junit.Test;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* Job 15: support, opened from the main screen's side menu. */
public class ChatActivityTest extends PhoneTestCase {
    private ChatActivity openSupport() throws Exception {
        Base base = registeredMainScreen();
        tapMenuItem(base, 4);
        // Row 4 of the side menu is the one that starts ChatActivity.
        return next(base, ChatActivity.class);
    }

    @Test
    public void supportOpensTheSupportPageAndCallsTheSupportLine() throws Exception {
        ChatActivity support = openSupport();
        support.findViewById(R.id.box1).performClick();
        Intent page = shadowOf(support).getNextStartedActivity();
        assertEquals(WebViewScreen.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/pages/support", page.getStringExtra("url"));

        View box2 = support.findViewById(R.id.box2);
        // The call box is enabled only when the phone was set up.
        assertTrue(box2.isEnabled());
        box2.performClick();
        NewCall call = next(support, NewCall.class);
        assertEquals("7131", started.getStringExtra("number"));
        line("7131", "up");
        call.findViewById(R.id.hangup).performClick();
        waitFor(() -> server.calls().size() == 1 && server.calls().get(0).endTime != 0);
        assertEquals("7131", server.calls().get(0).line);
    }

    @Test
    public void supportWithoutThePhoneShowsTheCallBoxDisabled() throws Exception {
        Base base = openMainScreen(false);   // the phone permissions refused: the phone was never set up
        shadowOf(base).clearNextStartedActivities();   // the permission screens
        tapMenuItem(base, 4);
        ChatActivity support = next(base, ChatActivity.class);
        // Without the phone the call box is disabled, but the support page box still opens
        // WebViewScreen.
        assertFalse(support.findViewById(R.id.box2).isEnabled());
        support.findViewById(R.id.box1).performClick();
        assertEquals(WebViewScreen.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportCallTheServerRefusesClosesTheCallScreen() throws Exception {
        StandIn.Customer customer = server.user(NUMBER).customer;   // nothing left to pay a call with
        customer.charge = 0;
        customer.packages.clear();
        ChatActivity support = openSupport();
        support.findViewById(R.id.box2).performClick();
        NewCall call = next(support, NewCall.class);
        // When the server refuses the call, the call screen closes itself with FINISHED_CALL. The
        // INVITE arrives, but the server records no call and no BYE follows.
        waitFor(call::isFinishing);
        assertEquals(NewCall.FINISHED_CALL, shadowOf(call).getResultCode());
        assertTrue(received("INVITE"));
        assertTrue(server.calls().isEmpty());
        assertFalse(received("BYE"));
    }
}
