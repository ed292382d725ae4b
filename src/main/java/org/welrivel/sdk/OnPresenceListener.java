/*
 * Callback for a contact's presence change, with a status value and an XML string.
 */
package org.welrivel.sdk;

import org.welrivel.api.SipManager;

public interface OnPresenceListener {

    void onPresenceChanged(String contact, SipManager.PresenceStatus status, String xml);
}
