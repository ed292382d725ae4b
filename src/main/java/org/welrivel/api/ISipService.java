/*
 * Declares the calls the app makes on the SIP service: lifecycle, accounts, calls, media, audio
 * routing, messages and presence. Callers turn the service's IBinder into this interface with
 * Stub.asInterface. The service returns a Stub subclass whose methods are the implementation.
 * Because asInterface hands back the stub object itself, calls are plain Java calls and are not
 * parcelled transactions. Every method declares RemoteException, as the IInterface contract
 * expects.
 */
package org.welrivel.api;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the SIP service. The service lives in the application's process: its binder is a local
 * {@link Stub} and {@link Stub#asInterface(IBinder)} returns that object itself.
 */
public interface ISipService extends IInterface {

    boolean isCreated() throws RemoteException;

    void addMessenger(Intent intent) throws RemoteException;

    void forceStopService() throws RemoteException;

    void restartSipStack() throws RemoteException;

    // accounts
    void addAllAccounts() throws RemoteException;

    void removeAllAccounts() throws RemoteException;

    void removeAccount(long accountId) throws RemoteException;

    // calls
    int makeCall(String callee, long accountId) throws RemoteException;

    int makeCallWithOptions(String callee, long accountId, Bundle options) throws RemoteException;

    SipCallSession[] getCalls() throws RemoteException;

    int answer(int callId, int code, boolean withVideo) throws RemoteException;

    int hangup(int callId, int code) throws RemoteException;

    int hold(int callId) throws RemoteException;

    int reinvite(int callId, boolean unhold) throws RemoteException;

    int xfer(int callId, String destination) throws RemoteException;

    int sendDtmf(int callId, int keyCode) throws RemoteException;

    void updateCallOptions(int callId, Bundle options) throws RemoteException;

    // media
    void playWaveFile(String filePath, int callId, int way) throws RemoteException;

    void stopWaveFile(int callId) throws RemoteException;

    void startRecording(int callId, String filePath) throws RemoteException;

    void stopRecording(int callId) throws RemoteException;

    void zrtpSASVerified(int callId) throws RemoteException;

    void zrtpSASRevoke(int callId) throws RemoteException;

    int switchCameraToFront(int callId, boolean front) throws RemoteException;

    AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isIncoming) throws RemoteException;

    // audio routing
    void setSpeakerphoneOn(boolean on) throws RemoteException;

    void setBluetoothOn(boolean on) throws RemoteException;

    void setMicrophoneMute(boolean on) throws RemoteException;

    MediaState getCurrentMediaState() throws RemoteException;

    void confAdjustTxLevel(int port, float value) throws RemoteException;

    void confAdjustRxLevel(int port, float value) throws RemoteException;

    float confGetTxLevel(int port) throws RemoteException;

    float confGetRxLevel(int port) throws RemoteException;

    // messages and presence
    void sendMessage(String destination, String message, long accountId) throws RemoteException;

    void addBuddy(String uri) throws RemoteException;

    void removeBuddy(String uri) throws RemoteException;

    void setPresence(int presenceStatus, String statusText, long accountId) throws RemoteException;

    /**
     * Local binder: the service's implementation of {@link ISipService}.
     */
    abstract class Stub extends Binder implements ISipService {

        /**
         * Key passed to both attachInterface and queryLocalInterface; both must use this same
         * string for asInterface to find the stub.
         */
        public static final String DESCRIPTOR = "org.welrivel.api.ISipService";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on its binder returns
            // it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISipService asInterface(IBinder obj) {
            // A null binder gives null, so callers must check the result.
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISipService) return (ISipService) local;
            // Fallback for a binder that implements the interface without having attached the
            // descriptor. Any other binder gives null.
            if (obj instanceof ISipService) return (ISipService) obj;
            return null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}
