/*
 * Checks the six-box verification-code fragment, reached in setup by submitting NUMBER on the
 * sign-up screen. The tests read codes with server.lastCode and type them one digit per box. A
 * right code signs in: SignUp finishes, Base starts, and the user id, number and session cookie
 * are stored. A wrong or expired code shows wrong_code_err and starts nothing. Other tests cover
 * focus and delete between boxes and the 90-second resend countdown on the main looper. They also
 * cover a detached and reattached fragment signing in only once, and signing in when no view has
 * focus.
 */
package com.ralnomex.talk24.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.fragment.SignUpVerifyCode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerifyCodeTest extends AppTestCase {
    /**
     * Typed with its leading zero; user_number is later expected without it, as 9123456789.
     */
    private static final String NUMBER = "09123456789";
    private SignUp screen;
    private View code;

    @Before
    public void openCodeScreen() throws Exception {
        screen = launchInto(SignUp.class, null);
        EditText number = screen.findViewById(R.id.editText400);
        number.requestFocus();  // the user taps the field to type
        shadowOf(screen).setCurrentFocus(number);  // the host's part: Robolectric answers getCurrentFocus() so
        number.setText(NUMBER);
        screen.findViewById(R.id.next).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getSupportFragmentManager().findFragmentById(R.id.sign_up_holder) instanceof SignUpVerifyCode;
            }
        });
        // The fragment's view is cached here, so a test that rebuilds the view must refresh code,
        // as codeScreenShownAgainSignsInOnce does.
        code = screen.getSupportFragmentManager().findFragmentById(R.id.sign_up_holder).getView();
    }

    private EditText box(int i) {
        // Maps indices 0 to 5 onto the box ids in order; any other index throws
        // ArrayIndexOutOfBoundsException.
        return code.findViewById(new int[] {R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6}[i]);
    }

    private void type(String digits) {
        // Writes digit i into box i directly, so a string longer than six characters fails in
        // box().
        for (int i = 0; i < digits.length(); i++) box(i).setText(digits.substring(i, i + 1));
    }

    /**
     * Polls because the toast follows the server's reply rather than the keystroke.
     */
    private void waitForToast(final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Signing in finishes SignUp, so isFinishing serves as the success signal.
     */
    private void waitForSignIn() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void smsRetrieverFillsCodeWhichSignsInAndOpensMainScreen() throws Exception {
        // Builds a broadcast shaped like an SMS Retriever result, with SUCCESS status and a
        // message carrying the current code, which the screen must extract.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Talk24 code: " + server.lastCode(NUMBER));
        app.sendBroadcast(sms);
        waitForSignIn();
        assertEquals(Base.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = app.getSharedPreferences("TT_PREFERENCES", Context.MODE_PRIVATE);
        assertEquals(server.user(NUMBER).id, prefs.getString("user_id", null));
        assertEquals("9123456789", prefs.getString("user_number", null));
        // The cookie must be "sid=" followed by 32 lowercase hex characters, and the same value
        // must appear in both TT_PREFERENCES and pairs.
        assertTrue(prefs.getString("cookie", "").matches("sid=[0-9a-f]{32}"));
        assertEquals(prefs.getString("cookie", null), app.getSharedPreferences("pairs", Context.MODE_PRIVATE).getString("cookies", null));
    }

    @Test
    public void boxesMoveFocusForwardAndBackOnDelete() {
        assertTrue(box(0).isFocused());
        box(3).requestFocus();  // an empty box before it takes the focus
        assertTrue(box(0).isFocused());
        type("12");
        assertTrue(box(2).isFocused());
        // Delete on the empty third box clears the second box and moves focus back to it, while
        // the first digit stays.
        box(2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(box(1).isFocused());
        assertEquals("", box(1).getText().toString());
        assertEquals("1", box(0).getText().toString());
    }

    @Test
    public void wrongCodeShowsMessageAndClearsBoxes() throws Exception {
        String right = server.lastCode(NUMBER);
        // Chooses a six-digit string that differs from the right code in every case.
        type(right.equals("000000") ? "111111" : "000000");
        waitForToast(R.string.wrong_code_err);
        assertEquals("", box(5).getText().toString());
        assertTrue(box(0).isFocused());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void expiredCodeRefusedWith403ShowsMessage() throws Exception {
        // Moving the server clock five minutes ahead expires the still-correct code, so the
        // refusal brings the same wrong_code_err.
        server.advanceClock(Duration.ofMinutes(5).toMillis());
        type(server.lastCode(NUMBER));
        waitForToast(R.string.wrong_code_err);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void resendAfterNinetySecondsRequestsNewCode() throws Exception {
        TextView resend = code.findViewById(R.id.resend), remaining = code.findViewById(R.id.remaining_time);
        String first = server.lastCode(NUMBER);
        server.allowNewCode(NUMBER);  // so that any request would issue a new code
        // After one second of idling, the label reads 01:30, so the countdown starts from 90
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:30", remaining.getText().toString());
        resend.performClick();  // not yet: no request
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Steps one second at a time, at most 40 more times, until the label hides. With the 61
        // seconds already idled, this covers the 90 seconds without skipping the final text.
        for (int i = 0; i < 40 && remaining.getVisibility() == View.VISIBLE; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", remaining.getText().toString());  // counted down to the end, then hidden
        assertEquals(View.INVISIBLE, remaining.getVisibility());
        assertEquals(first, server.lastCode(NUMBER));
        // Blue text marks resend as available once the countdown ends.
        assertEquals(Color.BLUE, resend.getCurrentTextColor());

        resend.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !first.equals(server.lastCode(NUMBER));
            }
        });
        // Once the new code arrives, the countdown restarts at 01:30 and the label is visible
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, remaining.getVisibility());
        assertEquals("01:30", remaining.getText().toString());
    }

    @Test
    public void codeScreenShownAgainSignsInOnce() throws Exception {
        Fragment verify = screen.getSupportFragmentManager().findFragmentById(R.id.sign_up_holder);
        // Detaching and reattaching rebuilds the fragment's view, so any setup tied to the view
        // runs a second time before the code is typed.
        screen.getSupportFragmentManager().beginTransaction().detach(verify).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(verify).commitNow();
        code = verify.getView();
        type(server.lastCode(NUMBER));
        waitForSignIn();
        Thread.sleep(1000);  // time for a second sign-in to arrive
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        // A second started activity would mean the sign-in happened twice.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void sixthDigitSignsInWhenNoViewHasFocus() throws Exception {
        shadowOf(screen).setCurrentFocus(null);  // the boxes made unfocusable in touch mode leave none
        type(server.lastCode(NUMBER));
        waitForSignIn();
    }
}
