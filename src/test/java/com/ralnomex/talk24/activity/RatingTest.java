/*
 * Checks that a rating dialog follows only a long call and rates the expert of the latest recorded
 * call. Two calls are recorded, 40 seconds with the first expert and then 95 seconds with the
 * second. The call screen's results are fed back by hand: FINISHED_CALL opens nothing, while
 * MORE_THAN_30_SECONDS_CALL opens RateExpertDialog. The dialog loads the expert's photo and
 * enables save once a rating is set. Saving closes it, shows a SimpleNotify thank-you, and stores
 * the rate and trimmed text on the call record.
 */
package com.ralnomex.talk24.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.dialog.RateExpertDialog;
import com.ralnomex.talk24.dialog.SimpleNotify;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatingTest extends AppTestCase {
    @Test
    public void onlyALongCallAsksToRateTheLastAnsweredExpert() throws Exception {
        final Base base = openMain("09121110001", new Intent());
        StandIn.Customer customer = server.user("09121110001").customer;
        StandIn.Expert expert = server.experts().get(1);
        // The shorter call with another expert comes first, so the dialog must choose the later
        // record's expert, not the first one.
        server.recordCall(customer, server.experts().get(0), 40);
        StandIn.CallRecord call = server.recordCall(customer, expert, 95);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.USE_SIP, Manifest.permission.CALL_PHONE);
        base.findViewById(R.id.call_button).performClick();
        final Intent[] callScreen = new Intent[1];
        // The assignment inside call() captures the started intent so the same intent can be
        // handed back with each result code.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return (callScreen[0] = shadowOf(base).getNextStartedActivity()) != null; }
        });
        shadowOf(base).receiveResult(callScreen[0], NewCall.FINISHED_CALL, null);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(base).receiveResult(callScreen[0], NewCall.MORE_THAN_30_SECONDS_CALL, null);

        final Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateExpertDialog);
        final SimpleDraweeView photo = rate.findViewById(R.id.expert_img);
        // The photo controller is set after a delay, so the test waits for it before comparing
        // image requests.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return photo.getController() != null; }
        });
        assertTrue(photo.getController().isSameImageRequest(Fresco.newDraweeControllerBuilder()
                .setUri(server.baseUrl() + "/user/jpegPhoto/" + expert.id).build()));

        Button save = rate.findViewById(R.id.button);
        assertFalse(save.isEnabled());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        assertTrue(save.isEnabled());
        ((EditText) rate.findViewById(R.id.editText)).setText(" Very helpful ");
        save.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() instanceof SimpleNotify; }
        });
        assertFalse(rate.isShowing());
        assertEquals("Thank you! Your rating has been saved.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.done_setting_text)).getText().toString());
        assertEquals(Integer.valueOf(2), call.rate);
        assertEquals("Very helpful", call.rateText);
    }
}
