/*
 * Callback for call transfer progress, given call id, status code and status text.
 */
package org.welrivel.sdk;

public interface OnCallTransferListener {

    public void onCallTransferState(int callId, int statusCode, String statusText);
}
