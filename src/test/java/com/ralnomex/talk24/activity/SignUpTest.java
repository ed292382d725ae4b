/*
 * Checks the sign-up flow from number entry to the SignUpVerifyCode fragment placed in
 * sign_up_holder, against a server that records each issued code by full number. submit types a
 * number and presses Next. It then waits either for the code fragment or, when none is expected,
 * for Next to be enabled again. The tests cover choosing +49 in the ccp picker so the code goes to
 * the German number, going back to an editable form, and reusing an issued code for the same
 * number. They also cover requesting afresh under another country and the five-minute toast when
 * an earlier number is repeated.
 */
package com.ralnomex.talk24.activity;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.fragment.SignUpVerifyCode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestCase {
    private SignUp screen;
    private EditText number;
    private Button next;

    @Before
    public void openSignUp() {
        screen = launchInto(SignUp.class, null);
        number = screen.findViewById(R.id.editText400);
        next = screen.findViewById(R.id.next);
        number.requestFocus();  // the user taps the field to type
        shadowOf(screen).setCurrentFocus(number);  // the host's part: Robolectric answers getCurrentFocus() so
    }

    /**
     * Returns null when the holder is empty, which is how the tests see that the number form is
     * back.
     */
    private Fragment shown() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.sign_up_holder);
    }

    /**
     * When expectCodeScreen is false, the re-enabled Next marks the end of the attempt.
     */
    private void submit(String text, final boolean expectCodeScreen) throws Exception {
        number.setText(text);
        next.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expectCodeScreen ? shown() instanceof SignUpVerifyCode : next.isEnabled();
            }
        });
    }

    @Test
    public void pickedCountryAndNumberRequestCodeOnceThenBackRestores() throws Exception {
        number.setText("912345678");
        // Nine digits keep Next disabled and ten enable it.
        assertFalse(next.isEnabled());
        number.setText("9123456789");
        assertTrue(next.isEnabled());

        screen.findViewById(R.id.ccp).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter labels = countries.getListView().getAdapter();
        // Picker labels end with the dialling code in brackets, so the loop scans for the first
        // "(+49)" entry; if none matches, it runs past the adapter's end.
        int germany = 0;
        while (!labels.getItem(germany).toString().endsWith("(+49)")) germany++;
        shadowOf(countries).clickOnItem(germany);

        submit("09123456789", true);
        // The leading zero is dropped and 0049 is prefixed, giving 0049 + 9123456789.
        String code = server.lastCode("00499123456789");
        assertNotNull(code);
        // Nothing is stored under the +98 form of the same digits, so the chosen country replaced
        // the default.
        assertNull(server.user("00989123456789"));
        assertEquals("9123456789", shown().getArguments().getString("phoneNum"));
        assertEquals("00499123456789", shown().getArguments().getString("fullPhoneNum"));

        shown().getView().findViewById(R.id.back).performClick();
        // Idling the main looper runs the pending back-stack pop, so shown() reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown());
        assertTrue(next.isEnabled());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertTrue(screen.findViewById(R.id.ccp).isClickable());

        // the same number again: the code screen, and no new request (a repeat would be refused)
        submit("9123456789", true);
        assertEquals(code, server.lastCode("00499123456789"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameNumberUnderAnotherCountryRequestsACodeForIt() throws Exception {
        submit("09123456789", true);
        // The back press removes the code fragment, so the country can be changed on the number
        // form.
        screen.onBackPressed();
        screen.findViewById(R.id.ccp).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        int germany = 0;
        while (!countries.getListView().getAdapter().getItem(germany).toString().endsWith("(+49)")) germany++;
        shadowOf(countries).clickOnItem(germany);
        submit("09123456789", true);
        assertNotNull(server.lastCode("00499123456789"));
    }

    @Test
    public void repeatWithinFiveMinutesShowsFiveMinuteMessage() throws Exception {
        submit("09121111111", true);
        screen.onBackPressed();
        submit("09122222222", true);
        screen.onBackPressed();
        // Repeating the first number within five minutes of its request, after a different number,
        // yields no code screen, only a re-enabled Next and a toast.
        submit("09121111111", false);
        assertNull(shown());
        assertEquals(screen.getString(R.string.five_minutes_delay_error), ShadowToast.getTextOfLatestToast());
    }
}
