/*
 * Callback passing a message object when a text message status is reported.
 */
package org.welrivel.sdk;

import org.welrivel.api.SipMessage;

public interface OnTextMessageStatusListener {

    public void onTextMessageStatus(SipMessage message);

}
