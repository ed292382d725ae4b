/*
 * Callback for an incoming call, given the caller number and the account id.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnIncomingCallListener extends EventListener {

    public void OnIncomingCall(String phoneNumber, long accountId);
}
