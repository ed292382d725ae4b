package com.ralnomex.talk24.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;

import com.ralnomex.talk24.PhoneTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.dialog.RateExpertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import standin.Sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* Job 9: the call screen, opened by the main screen's call button. */
public class NewCallTest extends PhoneTestCase {
    /**
     * Set by callExpert and kept so a test can deliver NewCall's result back to it.
     */
    private Base base;

    private NewCall callExpert() throws Exception {
        base = registeredMainScreen();
        base.findViewById(R.id.call_button).performClick();
        // NewCall starts only after the asynchronous customer check, so the intent is peeked for
        // before being consumed by next.
        waitFor(() -> shadowOf(base).peekNextStartedActivity() != null);
        return next(base, NewCall.class);
    }

    /** Rings for 5 s (time the timer leaves out), then waits until the line is up and the screen heard of it. */
    private void connected(NewCall screen) throws Exception {
        Chronometer timer = screen.findViewById(R.id.chronometer2);
        // The chronometer's base at creation; when the call goes up the screen resets it to the
        // current time, 5 s later, so a larger base means the answer reached the screen.
        long created = timer.getBase();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        line("7130", "up");
        waitFor(() -> timer.getBase() > created);
    }

    @Test
    public void connectedCallRunsTheTimerTogglesTheSpeakerAndHangUpEndsIt() throws Exception {
        NewCall screen = callExpert();
        connected(screen);
        Sip.Msg invite = server.sip().received().stream().filter(m -> m.method().equals("INVITE")).findFirst().get();
        // The INVITE must offer opus/16000 and must not offer PCMU.
        assertTrue(invite.body.contains("opus/16000") && !invite.body.contains("PCMU"));   // PhoneManager's codecs
        Chronometer timer = screen.findViewById(R.id.chronometer2);
        // Less than 5000 ms since the base shows the 5 s of ringing are not counted.
        assertTrue(SystemClock.elapsedRealtime() - timer.getBase() < 5000);
        String before = timer.getText().toString();
        // Each poll idles one second of main-looper time until the displayed time changes, showing
        // the timer ticks.
        waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return !timer.getText().toString().equals(before); });

        AudioManager audio = (AudioManager) sipService.getSystemService(Context.AUDIO_SERVICE);
        View speaker = screen.findViewById(R.id.speaker);
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // The background's source drawable shows the toggle state: selected while the speakerphone
        // is on, normal once off.
        assertEquals(R.drawable.speaker_button_selected, shadowOf(speaker.getBackground()).getCreatedFromResId());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speaker_button_normal, shadowOf(speaker.getBackground()).getCreatedFromResId());

        screen.findViewById(R.id.hangup).performClick();
        // The screen finishes at once with FINISHED_CALL; the BYE and the server's endTime arrive
        // later, so they are awaited.
        assertTrue(screen.isFinishing());
        assertEquals(NewCall.FINISHED_CALL, shadowOf(screen).getResultCode());
        waitFor(() -> received("BYE") && server.calls().get(0).endTime != 0);
    }

    @Test
    public void farEndByeClosesTheCallScreen() throws Exception {
        NewCall screen = callExpert();
        // The far end answers and then hangs up, and the screen closes itself without any tap.
        line("7130", "up").hangup();
        waitFor(screen::isFinishing);
        assertEquals(NewCall.FINISHED_CALL, shadowOf(screen).getResultCode());
    }

    @Test
    public void hangUpBeforeAnswerCancelsTheCall() throws Exception {
        // A 60 s ring keeps the call unanswered so the hang-up cancels it; finally restores 300 ms
        // for the other tests. The server records no call.
        server.sip().ringMillis = 60000;
        try {
            NewCall screen = callExpert();
            line("7130", "ringing");
            screen.findViewById(R.id.hangup).performClick();
            assertTrue(screen.isFinishing());
            waitFor(() -> received("CANCEL") && server.sip().dialogs().isEmpty());
            assertTrue(server.calls().isEmpty());
        } finally {
            server.sip().ringMillis = 300;
        }
    }

    @Test
    public void callOverThirtySecondsAsksTheHistoryAndTheMainScreenShowsTheRatingDialog() throws Exception {
        NewCall screen = callExpert();
        connected(screen);
        // Both the server clock and main-looper time move 31 s, so the call counts as longer than
        // 30 seconds.
        server.advanceClock(31000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        screen.onBackPressed();
        waitFor(() -> screen.isFinishing() && received("BYE"));
        assertEquals(NewCall.MORE_THAN_30_SECONDS_CALL, shadowOf(screen).getResultCode());
        // The result is handed back to Base with the intent next started;
        // MORE_THAN_30_SECONDS_CALL makes Base show RateExpertDialog.
        shadowOf(base).receiveResult(started, shadowOf(screen).getResultCode(), null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateExpertDialog);
    }
}
