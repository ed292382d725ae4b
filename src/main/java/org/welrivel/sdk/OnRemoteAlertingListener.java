/*
 * Callback for remote alerting on a call; the constants are the SIP provisional codes 100, 180 and
 * 183 for trying, ringing and session progress.
 */
package org.welrivel.sdk;

public interface OnRemoteAlertingListener {
    public static final int TRYING = 100;
    public static final int RINGING = 180;
    public static final int SESSION_PROGRESS = 183;

    void onRemoteAlerting(long callId, int statusCode);
}
