/*
 * Callbacks keyed by call id for ZRTP events: secure state, the SAS string with its verified flag,
 * and error codes.
 */
package org.welrivel.sdk;

public interface OnZRTPEventHandler {

    public void onZrtpSecureState(int callId, boolean canAskVerifyNow);

    public void onZrtpSas(int callId, String sas, boolean isVerified);

    public void onZrtpError(int callId, int errorCode, int errorSubCode);
}
