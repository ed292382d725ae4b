/*
 * Callback given an account id plus the MIME type and body of an MWI event.
 */
package org.welrivel.sdk;

public interface OnMwiEventListener {

    public void onMwiInfo(int accountId, String mimeType, String body);
}
