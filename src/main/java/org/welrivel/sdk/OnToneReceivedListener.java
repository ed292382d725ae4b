/*
 * Callback given one received tone as a single character.
 */
package org.welrivel.sdk;

public interface OnToneReceivedListener {

    public void onToneReceived(char tone);
}
