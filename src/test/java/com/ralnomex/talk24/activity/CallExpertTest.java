/*
 * Tests what a tap on Base's call button does, using the PhoneTestCase helpers.
 * registeredMainScreen opens the main screen with the phone set up; openMainScreen(false) opens it
 * without the phone permissions. A tap first checks the network, then asks the server for the
 * customer. Only then does it start NewCall for result, with number 7130 and request code 1.
 * Otherwise the tap shows a toast or BuyVIPDialog, or just re-enables the button. Missing
 * permissions are requested with code 10, and granting them registers the phone with the SIP
 * server before the call starts.
 */
package com.ralnomex.talk24.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.ralnomex.talk24.PhoneTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.dialog.BuyVIPDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import standin.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* Job 7: the main screen's call button. */
public class CallExpertTest extends PhoneTestCase {
    @Test
    public void callButtonChecksTheNetworkThenOpensTheCallScreenTo7130() throws Exception {
        Base base = registeredMainScreen();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is saved so it can be restored for the second tap.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        base.findViewById(R.id.call_button).performClick();
        // The expected toast text is compared verbatim with the latest toast.
        assertEquals("\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a",
                ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        base.findViewById(R.id.call_button).performClick();
        // The call screen starts only after the asynchronous customer check, so the test peeks
        // without consuming the intent, then takes it.
        waitFor(() -> shadowOf(base).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult call = shadowOf(base).getNextStartedActivityForResult();
        assertEquals(NewCall.class.getName(), call.intent.getComponent().getClassName());
        assertEquals("7130", call.intent.getStringExtra("number"));
        // The rating flag and request code 1 let Base receive the call's result; NewCallTest
        // relies on this to show the rating dialog.
        assertTrue(call.intent.getBooleanExtra("showRatingDialog", false));
        assertEquals(1, call.requestCode);
    }

    @Test
    public void withoutCreditGiftOrLivePackageShowsThePackagesDialog() throws Exception {
        StandIn.Customer customer = server.user(NUMBER).customer;
        // A charge of 100 with no packages is not enough for a call: BuyVIPDialog opens, nothing
        // starts and the button stays usable.
        customer.charge = 100;
        customer.packages.clear();
        Base base = registeredMainScreen();
        View button = base.findViewById(R.id.call_button);
        button.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BuyVIPDialog);
        assertNull(shadowOf(base).getNextStartedActivity());
        assertTrue(button.isEnabled());
    }

    @Test
    public void missingPermissionsAreRequestedAndTheGrantRegistersThePhoneThenCalls() throws Exception {
        Base base = openMainScreen(false);
        base.findViewById(R.id.call_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(base).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        // new int[4] is all zeros, which equals PERMISSION_GRANTED, so the four requested
        // permissions are all reported as granted.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        shadowOf(base).clearNextStartedActivities();   // the permission screens
        // The permissions are granted on the application too, so later permission checks agree
        // with the result passed below.
        shadowOf(app).grantPermissions(PERMISSIONS);
        base.onRequestPermissionsResult(10, request.requestedPermissions, new int[4]);
        // The call starts only after the SIP server holds a binding for SIP_USER.
        waitFor(() -> server.sip().bindings().containsKey(SIP_USER) && shadowOf(base).peekNextStartedActivity() != null);
        assertEquals("7130", shadowOf(base).getNextStartedActivity().getStringExtra("number"));
    }

    @Test
    public void aRefusedCallPermissionIsAskedForAgain() throws Exception {
        // Only PERMISSIONS[2] stays refused, and that alone makes the screen ask again with code
        // 10 when it opens.
        shadowOf(app).grantPermissions(PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[3]);
        Base base = openMainScreen(false);
        assertEquals(10, shadowOf(base).getLastRequestedPermission().requestCode);
    }

    @Test
    public void failedCustomerRequestLetsTheCallButtonBeTappedAgain() throws Exception {
        Base base = registeredMainScreen();
        server.reset();   // the server forgot the session: the customer request fails
        View button = base.findViewById(R.id.call_button);
        button.performClick();
        // The button is disabled while the customer request runs, and re-enabled when it fails,
        // without starting a call.
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        assertNull(shadowOf(base).getNextStartedActivity());
    }
}
