/*
 * Callback taking the phone number of a connected call.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnCallConnectedListener extends EventListener {

    public void onCallConnected(String phoneNumber);
}
