/*
 * Runs the SIP stack inside an Android service and exposes it to bound clients through a single
 * ISipService binder. The binder's methods forward to SipService, to the pjsua native wrappers or
 * to the AudioManager. onCreate builds the UAStateReceiver and SipService, links them both ways,
 * then starts SIP. The binder reads those fields, so it relies on onCreate having run, which
 * Android does before onBind. HeadsetButtonReceiver gets the receiver only after a successful
 * start and is cleared on forced stop and on destroy.
 */
package org.welrivel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.view.SurfaceView;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.jni.pjmedia_jb_state;
import org.welrivel.jni.pjmedia_rtcp_stat;
import org.welrivel.jni.pjsua;
import org.welrivel.utils.Log;
import org.welrivel.voip.SipService;
import org.welrivel.voip.UAStateReceiver;

/**
 * The service holding the SIP engine. Its binder is the {@link ISipService} the phone uses.
 */
public class ABTOSipService extends Service {

    private static final String THIS_FILE = "ABTOSipService";

    /**
     * onStartCommand reads EXTRA_START_SIP with true as default and EXTRA_START_STICKY with false
     * as default; the binder's addMessenger reads EXTRA_MESSENGER.
     */
    public static final String EXTRA_START_SIP = "startSip";
    public static final String EXTRA_START_STICKY = "SERVICE_START_STICKY";
    public static final String EXTRA_MESSENGER = "EXTRA_MESSENGER";

    private SipService sipService;
    private UAStateReceiver uaReceiver;
    private AudioManager audioManager;
    /**
     * These levels are set by confAdjustTxLevel and confAdjustRxLevel and returned by the matching
     * getters. One value serves every port, and 1.0f holds until the first set.
     */
    private float txLevel = 1.0f;
    private float rxLevel = 1.0f;

    /**
     * answer, hangup, hold, reinvite and xfer return 0 without any result from SipService, so
     * their 0 says nothing about the outcome.
     */
    private final ISipService.Stub binder = new ISipService.Stub() {

        @Override
        public boolean isCreated() {
            return sipService != null && sipService.isCreated();
        }

        @Override
        public void addMessenger(Intent intent) {
            // A null intent, or one without the messenger extra, leaves the receiver's current
            // messenger in place.
            Messenger messenger = intent == null ? null : intent.getParcelableExtra(EXTRA_MESSENGER);
            if (messenger != null) uaReceiver.setMessenger(messenger);
        }

        @Override
        public void forceStopService() {
            // The stack stops first, then the headset receiver is cleared so button presses no
            // longer reach it. stopSelf then leads to onDestroy, which runs sipStop and the
            // clearing once more.
            sipService.sipStop();
            HeadsetButtonReceiver.setService(null);
            stopSelf();
        }

        @Override
        public void restartSipStack() {
            // A stack not yet created goes through startSip so the headset receiver is attached on
            // success. A running stack is restarted by SipService alone and keeps its receiver.
            if (!sipService.isCreated()) {
                startSip();
            } else {
                sipService.sipRestart();
            }
        }

        @Override
        public void addAllAccounts() {
            sipService.addAllAccounts();
        }

        @Override
        public void removeAllAccounts() {
            sipService.removeAllAccounts();
        }

        @Override
        public void removeAccount(long accountId) {
            sipService.removeAccount(accountId);
        }

        @Override
        public int makeCall(String callee, long accountId) {
            return sipService.makeCall(callee, accountId);
        }

        @Override
        public int makeCallWithOptions(String callee, long accountId, Bundle options) {
            // no video engine: the call is an audio call
            return sipService.makeCall(callee, accountId);
        }

        @Override
        public SipCallSession[] getCalls() {
            return sipService.getCalls();
        }

        @Override
        public int answer(int callId, int code, boolean withVideo) {
            sipService.answer(callId, code, withVideo);
            return 0;
        }

        @Override
        public int hangup(int callId, int code) {
            sipService.hangup(callId, code);
            return 0;
        }

        @Override
        public int hold(int callId) {
            // SipService.reinvite gets a three-way Boolean: hold passes true, reinvite passes
            // FALSE when unhold is set and null otherwise, and updateCallOptions passes null.
            sipService.reinvite(callId, true);
            return 0;
        }

        @Override
        public int reinvite(int callId, boolean unhold) {
            sipService.reinvite(callId, unhold ? Boolean.FALSE : null);
            return 0;
        }

        @Override
        public int xfer(int callId, String destination) {
            sipService.xfer(callId, destination);
            return 0;
        }

        @Override
        public int sendDtmf(int callId, int keyCode) {
            return sipService.sendDtmf(callId, keyCode);
        }

        @Override
        public void updateCallOptions(int callId, Bundle options) {
            // no video engine: the new offer is the audio one again
            sipService.reinvite(callId, null);
        }

        @Override
        public void playWaveFile(String filePath, int callId, int way) {
            // the engine has no conference bridge: the file plays into the call, whatever the way
            sipService.playWaveFile(filePath, callId);
        }

        @Override
        public void stopWaveFile(int callId) {
            // stopWaveFile passes true and stopRecording passes false, so the flag tells stopMedia
            // which of the two media to end.
            sipService.stopMedia(callId, true);
        }

        @Override
        public void startRecording(int callId, String filePath) {
            sipService.startRecording(callId, filePath);
        }

        @Override
        public void stopRecording(int callId) {
            sipService.stopMedia(callId, false);
        }

        @Override
        public void zrtpSASVerified(int callId) {
            sasVerified(callId, true);
        }

        @Override
        public void zrtpSASRevoke(int callId) {
            sasVerified(callId, false);
        }

        @Override
        public int switchCameraToFront(int callId, boolean front) {
            return pjsua.vid_switch_camera(callId, front);
        }

        @Override
        public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isIncoming) {
            AbtoPhoneMediaQuality quality = new AbtoPhoneMediaQuality();
            pjmedia_rtcp_stat rtcp = new pjmedia_rtcp_stat();
            pjmedia_jb_state jb = new pjmedia_jb_state();
            // Media index 0 is read. The quality object keeps its defaults when the native call
            // does not return 0.
            if (pjsua.call_get_stream_stat(callId, 0, rtcp, jb) == 0) {
                quality.setTxPackets(rtcp.getTx().getPkt());
                quality.setRxPackets(rtcp.getRx().getPkt());
                quality.setMinBufferJitter(jb.getMin_delay());
                quality.setMaxBufferJitter(jb.getMax_delay());
                quality.setAvgBufferJitter(jb.getAvg_delay());
                quality.setDevBufferJitter(jb.getDev_delay());
                quality.setBurstJitter(jb.getBurst());
                quality.setAvgBurstJitter(jb.getAvg_burst());
            }
            // Both native structs are owned by these wrappers and freed here at once, on success
            // or failure, rather than left to finalize.
            rtcp.delete();
            jb.delete();
            return quality;
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            audioManager.setSpeakerphoneOn(on);
        }

        @Override
        public void setBluetoothOn(boolean on) {
            if (on) {
                // Switching on starts the SCO link before routing audio to it; switching off
                // undoes the two steps in reverse order.
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            audioManager.setMicrophoneMute(on);
        }

        @Override
        public MediaState getCurrentMediaState() {
            // Each field is read from the AudioManager at call time, so the state also shows
            // changes made outside this service.
            MediaState state = new MediaState();
            state.isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            state.isMicrophoneMute = audioManager.isMicrophoneMute();
            state.isBluetoothScoOn = audioManager.isBluetoothScoOn();
            return state;
        }

        @Override
        public void confAdjustTxLevel(int port, float value) {
            txLevel = value;
        }

        @Override
        public void confAdjustRxLevel(int port, float value) {
            rxLevel = value;
        }

        @Override
        public float confGetTxLevel(int port) {
            return txLevel;
        }

        @Override
        public float confGetRxLevel(int port) {
            return rxLevel;
        }

        @Override
        public void sendMessage(String destination, String message, long accountId) {
            sipService.sendMessage(destination, message, accountId);
        }

        @Override
        public void addBuddy(String uri) {
            sipService.addBuddy(uri);
        }

        @Override
        public void removeBuddy(String uri) {
            sipService.removeBuddy(uri);
        }

        @Override
        public void setPresence(int presenceStatus, String statusText, long accountId) {
            sipService.setPresence(presenceStatus, statusText, accountId);
        }
    };

    /** The SAS of the call verified or revoked on the media engine; the phone is told its state. */
    private void sasVerified(int callId, boolean verified) {
        // Only a 0 status notifies the receiver. The SAS text and verified flag are read back from
        // the engine, so the report carries the engine's state rather than the requested flag.
        if (pjsua.zrtp_set_sas_verified(callId, verified) == 0) {
            uaReceiver.onZrtpSas(callId, pjsua.zrtp_get_sas(callId), pjsua.zrtp_is_sas_verified(callId));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is built first, SipService takes it, and setSipService links them back, all
        // before startSip runs.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        uaReceiver = new UAStateReceiver(this);
        sipService = new SipService(this, uaReceiver);
        uaReceiver.setSipService(sipService);
        startSip();
        Log.d(THIS_FILE, "created, SIP " + (sipService.isCreated() ? "started" : "not started"));
    }

    private void startSip() {
        // sipStart's boolean decides whether the headset receiver is attached; on failure none is
        // set.
        if (sipService.sipStart()) {
            HeadsetButtonReceiver.setService(uaReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart of a sticky service, or an intent without the extra
        // starts SIP; only an explicit false skips it.
        if (intent == null || intent.getBooleanExtra(EXTRA_START_SIP, true)) {
            startSip();
        }
        // The service is sticky only when the extra is true. A null intent or a missing extra
        // gives START_NOT_STICKY, so the system does not recreate the service after killing it.
        boolean sticky = intent != null && intent.getBooleanExtra(EXTRA_START_STICKY, false);
        return sticky ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The stack stops before the platform's onDestroy runs. After forceStopService, sipStop is
        // called here a second time.
        sipService.sipStop();
        HeadsetButtonReceiver.setService(null);
        super.onDestroy();
        Log.d(THIS_FILE, "destroyed");
    }

    /**
     * Give the media engine the view showing a call's remote video (isLocal false) or the local preview
     * (isLocal true); null takes it back.
     */
    public static void setVideoWindow(int callId, SurfaceView window, boolean isLocal) {
        // Being static, this needs no bound service. The native status is not returned to the
        // caller.
        pjsua.vid_set_window(callId, isLocal, window);
    }
}
