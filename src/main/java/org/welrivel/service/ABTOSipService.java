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
import org.welrivel.utils.Log;
import org.welrivel.voip.SipService;
import org.welrivel.voip.UAStateReceiver;

/**
 * The service holding the SIP engine. Its binder is the {@link ISipService} the phone uses.
 */
public class ABTOSipService extends Service {

    private static final String THIS_FILE = "ABTOSipService";

    public static final String ACTION_SIP_SERVICE = "org.welrivel.service.ABTOSipService";
    public static final String EXTRA_START_SIP = "startSip";
    public static final String EXTRA_START_STICKY = "SERVICE_START_STICKY";
    public static final String EXTRA_MESSENGER = "EXTRA_MESSENGER";

    private static SurfaceView localVideoWindow;
    private static SurfaceView remoteVideoWindow;
    private static int remoteVideoCallId = SipCallSession.INVALID_CALL_ID;

    private SipService sipService;
    private UAStateReceiver uaReceiver;
    private AudioManager audioManager;
    private float txLevel = 1.0f;
    private float rxLevel = 1.0f;

    private final ISipService.Stub binder = new ISipService.Stub() {

        @Override
        public boolean isCreated() {
            return sipService != null && sipService.isCreated();
        }

        @Override
        public void addMessenger(Intent intent) {
            Messenger messenger = intent == null ? null : (Messenger) intent.getParcelableExtra(EXTRA_MESSENGER);
            if (messenger != null) uaReceiver.setMessenger(messenger);
        }

        @Override
        public void forceStopService() {
            sipService.sipStop();
            HeadsetButtonReceiver.setService(null);
            stopSelf();
        }

        @Override
        public void restartSipStack() {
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
            return 0;
        }

        @Override
        public int reinvite(int callId, boolean unhold) {
            return 0;
        }

        @Override
        public int xfer(int callId, String destination) {
            return 0;
        }

        @Override
        public int sendDtmf(int callId, int keyCode) {
            return 0;
        }

        @Override
        public void updateCallOptions(int callId, Bundle options) {
        }

        @Override
        public void playWaveFile(String filePath, int callId, int way) {
        }

        @Override
        public void stopWaveFile(int callId) {
        }

        @Override
        public void startRecording(int callId, String filePath) {
        }

        @Override
        public void stopRecording(int callId) {
        }

        @Override
        public void zrtpSASVerified(int callId) {
        }

        @Override
        public void zrtpSASRevoke(int callId) {
        }

        @Override
        public int switchCameraToFront(int callId, boolean front) {
            return 0;
        }

        @Override
        public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isIncoming) {
            return new AbtoPhoneMediaQuality();
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            audioManager.setSpeakerphoneOn(on);
        }

        @Override
        public void setBluetoothOn(boolean on) {
            if (on) {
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
        }

        @Override
        public void addBuddy(String uri) {
        }

        @Override
        public void removeBuddy(String uri) {
        }

        @Override
        public void setPresence(int presenceStatus, String statusText, long accountId) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        uaReceiver = new UAStateReceiver(this);
        sipService = new SipService(this, uaReceiver);
        uaReceiver.setSipService(sipService);
        startSip();
        Log.d(THIS_FILE, "created, SIP " + (sipService.isCreated() ? "started" : "not started"));
    }

    private void startSip() {
        if (sipService.sipStart()) {
            HeadsetButtonReceiver.setService(uaReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getBooleanExtra(EXTRA_START_SIP, true)) {
            startSip();
        }
        boolean sticky = intent != null && intent.getBooleanExtra(EXTRA_START_STICKY, false);
        return sticky ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        sipService.sipStop();
        HeadsetButtonReceiver.setService(null);
        super.onDestroy();
        Log.d(THIS_FILE, "destroyed");
    }

    /**
     * Keep the view showing a call's remote video (isLocal false) or the local preview (isLocal true).
     * Without a media engine no frame is drawn in them.
     */
    public static synchronized void setVideoWindow(int callId, SurfaceView window, boolean isLocal) {
        if (isLocal) {
            localVideoWindow = window;
        } else {
            remoteVideoWindow = window;
            remoteVideoCallId = callId;
        }
    }
}
