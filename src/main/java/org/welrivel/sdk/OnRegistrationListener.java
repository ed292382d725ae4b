/*
 * Callbacks for an account's registration outcome: success, failure with an error code and
 * message, or unregistration.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnRegistrationListener extends EventListener {

    public void onRegistered(long accountId);

    public void onRegistrationFailed(long accountId, int errorCode, String errorMsg);

    public void onUnRegistered(long accountId);
}
