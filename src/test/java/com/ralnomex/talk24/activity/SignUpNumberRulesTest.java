/*
 * Checks how the sign-up screen validates and normalizes the typed mobile number. The API base
 * points at a local HttpServer that records every request body and answers 500. Next is enabled
 * from ten trimmed characters. Valid numbers, with or without a leading zero or in other digits,
 * are sent as one 0098-prefixed form. Wrong formats show wrong_phone_err and send nothing. The
 * recorder is started and stored as "base-api" before SignUp is built, and stopped after each
 * test.
 */
package com.ralnomex.talk24.activity;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/* The sign-up number rules through the screen's views; temp-pass goes to a recorder that refuses it. */
public class SignUpNumberRulesTest extends AppTestCase {
    /**
     * The server's handler thread writes to this list while the test thread reads it, so a
     * thread-safe list is used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer recorder;
    private SignUp screen;
    private EditText number;

    @Before
    public void open() throws Exception {
        // Port 0 asks the system for any free port, read back through getAddress to build the
        // endpoint URL.
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", ex -> {
            requests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 means no response body; every request is refused with status 500.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        recorder.start();
        app.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit()
                .putString("base-api", "http://127.0.0.1:" + recorder.getAddress().getPort()).commit();
        screen = Robolectric.buildActivity(SignUp.class).setup().get();
        number = screen.findViewById(R.id.editText400);
    }

    @After
    public void stop() { recorder.stop(0); }

    private boolean type(String text) {
        number.setText(text);
        return screen.findViewById(R.id.next).isEnabled();
    }

    /** Types the number, presses Next and answers the "mobile" the temp-pass request carried. */
    private String requestedMobile(String text) throws Exception {
        assertTrue(text, type(text));
        screen.findViewById(R.id.next).performClick();
        // Waits until progressBar2 is gone, taken here as the end of the request, before reading
        // the recorded body.
        waitFor(() -> screen.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        assertEquals(null, number.getError());
        // Each test makes one request, so the first recorded body is the one sent for this number.
        return new JSONObject(requests.get(0)).getString("mobile");
    }

    @Test
    public void nextIsEnabledFromTenTrimmedCharacters() {
        assertTrue(type("9123456789"));
        assertFalse(type(" 912345678 ")); // eleven characters, nine once trimmed
    }

    @Test
    public void numberWithLeadingZeroIsSentWithoutIt() throws Exception {
        // The leading zero is dropped and 0098 is put in front: 0098 + 9121111111.
        assertEquals("00989121111111", requestedMobile("09121111111"));
    }

    @Test
    public void numberWithoutZeroIsSentInEnglishDigits() throws Exception {
        // A ten-character number starting with 9 and written in other digits comes out as ASCII
        // digits after 0098.
        assertEquals("00989122222222", requestedMobile("9\u06f1\u06f2\u06f2\u06f2\u06f2\u06f2\u06f2\u06f2\u06f2"));
    }

    @Test
    public void wrongFormatShowsErrorWithoutRequest() {
        String[] wrong = {"091212345678" /* 09… of 12 */, "91212345678" /* 9… of 11 */, "1234567890"};
        for (String text : wrong) {
            // Clears the error on each pass so the assertion sees the error from this click, not
            // from the previous number.
            number.setError(null);
            // Every wrong number still enables Next, so the rejection comes from the format check
            // on click and not from the length rule.
            assertTrue(text, type(text));
            screen.findViewById(R.id.next).performClick();
            assertEquals(text, screen.getString(R.string.wrong_phone_err), String.valueOf(number.getError()));
        }
        // The recorder got nothing, so every wrong format was rejected before any request.
        assertTrue(requests.isEmpty());
    }
}
