/*
 * Exercises the phone's audio, media and logging sides. pjsuaJNI.engineState lets the tests read
 * what the media engine holds under keys made of a name and a call id. Calls on the phone are
 * therefore checked by their effect there: recording and playback, the video views, rotations,
 * camera choice, ZRTP SAS, media quality and cleanup at hang-up. Audio routing is checked through
 * AudioManager, and the Log utility through logcat, its log file and the preferences its setters
 * write.
 */
package org.welrivel.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.jni.pjsuaJNI;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AbtoPhoneMediaTest extends SdkTestCase {

    @Test
    public void audioRoutingMuteAndBluetooth() throws Exception {
        registerPhone();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        phone.setMicrophoneMute(true);
        // Muting goes through to AudioManager, which is what this reads.
        assertTrue(audio.isMicrophoneMute());
        phone.setBluetoothOn(true);
        assertTrue(phone.isBluetoothConnected());
        phone.setBluetoothOn(false);
        phone.setMicrophoneMute(false);
        assertFalse(phone.isBluetoothConnected() || audio.isMicrophoneMute());
    }

    @Test
    public void mediaEngineCallsOnTheStandIn() throws Exception {
        phoneWithVideo();
        answeredCall("7130");
        int id = phone.getActiveCallId();

        File wav = new File(app.getFilesDir(), "call.wav");
        phone.startRecording(wav.getPath());
        // 44 bytes is a WAV header with no samples: "RIFF" at offset 0 and "WAVEfmt " at offset 8.
        // The recording has its header but no audio yet.
        waitFor(() -> wav.length() == 44);
        byte[] header = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(header, 0, 4));
        assertEquals("WAVEfmt ", new String(header, 8, 8));
        phone.stopRecording();
        boolean[] played = {false};
        phone.setPlayFinishedListener(() -> played[0] = true);
        // The play-finished listener is the only sign that playback ended, so the test waits on
        // the flag it sets.
        phone.playFile(wav.getPath(), AbtoPhone.PlayFileWay.BOTH);
        waitFor(() -> played[0]);

        FrameLayout local = new FrameLayout(app), remote = new FrameLayout(app);
        phone.setVideoWindows(local, remote);
        // Each FrameLayout gets a child view. The remote one is the call's renderer, and the local
        // one is the capturer, kept under id -1 instead of the call id.
        assertEquals(remote.getChildAt(0), pjsuaJNI.engineState("renderer/" + id));
        assertEquals(local.getChildAt(0), pjsuaJNI.engineState("capturer/-1"));
        phone.rotateCapturer(AbtoPhone.Rotation.ROTATION_270);
        phone.rotatePreview(AbtoPhone.Rotation.ROTATION_90);
        // ROTATION_270 is stored for the capturer as -90 degrees, while ROTATION_90 for the
        // preview stays 90.
        assertEquals(-90, pjsuaJNI.engineState("capturer_rotation/" + id));
        assertEquals(90, pjsuaJNI.engineState("preview_rotation/" + id));
        phone.switchCameraToFront(id, true);
        assertEquals(true, pjsuaJNI.engineState("front_camera/" + id));

        String[] sas = new String[1];
        phone.setZrtpEventHandler(new OnZRTPEventHandler() {
            public void onZrtpSecureState(int callId, boolean canAskVerifyNow) { }
            public void onZrtpSas(int callId, String s, boolean verified) { sas[0] = callId + " " + s + " " + verified; }
            public void onZrtpError(int callId, int errorCode, int errorSubCode) { }
        });
        phone.setCallSasValidity(true);
        waitFor(() -> sas[0] != null);
        // The SAS is four characters from 0-9 and A-V, reported with the call id and the validity
        // just set. Setting the validity to false reports the SAS again, ending in false.
        assertTrue(sas[0].matches(id + " [0-9A-V]{4} true"));
        phone.setCallSasValidity(false);
        waitFor(() -> sas[0].endsWith("false"));

        // Gives the call 100 ms of media, so that at least 5 packets have been sent; none are
        // received in this setup.
        Thread.sleep(100);
        AbtoPhoneMediaQuality quality = phone.readCallMediaQuality(id, true);
        assertTrue(quality.getTxPackets() >= 5);
        assertEquals(0, quality.getRxPackets());

        phone.hangUp();
        waitFor(() -> disconnected == 200);
        // Hanging up drops the call's media and renderer entries from the engine.
        assertNull(pjsuaJNI.engineState("media/" + id));
        assertNull(pjsuaJNI.engineState("renderer/" + id));
    }

    private void phoneWithVideo() throws Exception {
        registerPhone();
        // Video is switched on after registration and before answeredCall, so the answered call
        // gets video.
        phone.getConfig().getConfig().setPreferenceBooleanValue(PreferencesWrapper.USE_VIDEO, true);
    }

    @Test
    public void logWritesLogcatAndItsFileAsThePreferencesSay() throws Exception {
        Log.setUseFile(true);
        // At level 2 a warning is written and a debug line is not. The setters also store the
        // level and the file flag in the preferences, as checked below.
        Log.setLogLevel(2);
        Log.d("LogTest", "quiet");
        Log.w("LogTest", "loud");
        File file = PreferencesWrapper.getLogsFile(app, false);
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text.contains("|LogTest\t|loud") && !text.contains("quiet"));
        assertEquals("loud", ShadowLog.getLogsForTag("LogTest").get(0).msg);
        PreferencesWrapper prefs = new PreferencesWrapper(app);
        assertEquals(2, prefs.getPreferenceIntegerValue(PreferencesWrapper.LOG_LEVEL));
        assertTrue(prefs.getPreferenceBooleanValue(PreferencesWrapper.LOG_USE_DIRECT_FILE));
        Log.clearLogFile();
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("loud"));
        Log.setLogLevel(4);
        // The level set before init is still 4 after it.
        Log.init(app);
        assertEquals(4, Log.getLogLevel());

        File folder = file.getParentFile();   // a plain file where the log folder goes: logcat still gets the lines
        assertTrue(file.delete() && folder.delete() && folder.createNewFile());
        Log.clearLogFile();
        // With the folder replaced, the warning is still logged without an exception, as the
        // second LogTest entry.
        Log.w("LogTest", "no folder");
        assertEquals("no folder", ShadowLog.getLogsForTag("LogTest").get(1).msg);
    }
}
