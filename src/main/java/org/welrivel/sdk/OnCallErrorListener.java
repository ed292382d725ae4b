/*
 * Callback for a call error, given the number, a status code and message text.
 */
package org.welrivel.sdk;

public interface OnCallErrorListener {

    public void onCallError(String number, int statusCode, String errorMessage);
}
