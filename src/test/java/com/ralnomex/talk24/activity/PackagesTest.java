/*
 * Drives a call-package purchase end to end, starting from the main screen's credit view and
 * ending when the plans dialog is cancelled. Tapping credit opens the plans dialog, and the test
 * checks its prices and day counts. Choosing plan3 moves the highlight colour and the visible
 * score label to that plan. Buy then starts the web-payment screen for a result, and its URL must
 * carry the user's mobile and pid plan200. The test raises the server charge and leaves through
 * the up arrow. The result passed back makes the credit view show the new balance.
 */
package com.ralnomex.talk24.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.dialog.BuyVIPDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PackagesTest extends AppTestCase {
    /**
     * Casts the found view to TextView, so an id naming any other view type throws
     * ClassCastException.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int color(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void plansChosenAndBoughtOnTheGatewayPageThenDetailsRefresh() throws Exception {
        final Base base = openMain("09121110002", new Intent());
        base.findViewById(R.id.credit).performClick();
        // The dialog appears only after the click's work completes, so the test polls instead of
        // reading the latest dialog at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() instanceof BuyVIPDialog; }
        });
        Dialog plans = ShadowDialog.getLatestDialog();
        assertEquals("20,000 تومان", text(plans, R.id.textView31));
        assertEquals("50,000 تومان", text(plans, R.id.textView50));
        assertEquals("100,000 تومان", text(plans, R.id.textView52));
        assertEquals("30 روز اعتبار", text(plans, R.id.score1));
        assertEquals("60 روز اعتبار", text(plans, R.id.score2));
        assertEquals("90 روز اعتبار", text(plans, R.id.score3));
        assertEquals("30", text(plans, R.id.textView42));
        assertEquals("90", text(plans, R.id.textView51));
        assertEquals("200", text(plans, R.id.textView53));

        // Plan2's colour counts as "selected" and plan3's as "unselected"; clicking plan3 must
        // swap exactly these two values.
        int chosen = color(plans, R.id.textView50), other = color(plans, R.id.textView52);
        assertTrue(chosen != other);
        plans.findViewById(R.id.plan3).performClick();
        assertEquals(chosen, color(plans, R.id.textView52));
        assertEquals(other, color(plans, R.id.textView50));
        assertEquals(View.VISIBLE, plans.findViewById(R.id.score3).getVisibility());
        assertEquals(View.INVISIBLE, plans.findViewById(R.id.score2).getVisibility());

        plans.findViewById(R.id.buy_button).performClick();
        // The intent is kept so that receiveResult can later pair the web screen's result with
        // this request.
        Intent buy = shadowOf(base).getNextStartedActivityForResult().intent;
        WebViewScreen web = Robolectric.buildActivity(WebViewScreen.class, buy).setup().get();
        StandIn.User user = server.user("09121110002");
        assertEquals(server.baseUrl() + "/rk/gateway/smp?mobile=" + user.mobile + "&pid=plan200&type=callPackage",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // The charge is changed before leaving, and the credit view must then show it formatted as
        // "12,000".
        user.customer.charge = 12000;
        Toolbar toolbar = web.findViewById(R.id.my_toolbar2);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();   // the up arrow
        assertTrue(web.isFinishing());
        // Robolectric does not pass results between activities by itself, so the web screen's
        // result code and data are handed back by hand.
        shadowOf(base).receiveResult(buy, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((TextView) base.findViewById(R.id.credit)).getText().toString().contains("12,000"); }
        });

        plans.findViewById(R.id.cancel).performClick();
        assertFalse(plans.isShowing());
    }
}
