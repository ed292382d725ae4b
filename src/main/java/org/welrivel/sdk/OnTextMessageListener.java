/*
 * Callback for a received text message with sender number, MIME type and body.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnTextMessageListener extends EventListener {

    public void onTextMessageReceived(String number, String mimeType, String body);

}
