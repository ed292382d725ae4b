/*
 * Callback for an ended call, given the number, last status code and duration.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnCallDisconnectedListener extends EventListener {

    public void onCallDisconnected(String number, int lastStatusCode, int duration);
}
