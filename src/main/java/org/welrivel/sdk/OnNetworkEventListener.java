/*
 * Callback for network changes, giving a connected flag and a type string.
 */
package org.welrivel.sdk;

public interface OnNetworkEventListener {

    void onNetworkStateChanged(boolean connected, String type);
}
