/*
 * Callback without arguments, signalled when playback finishes.
 */
package org.welrivel.sdk;

public interface OnPlayFinishedListener {

    public void onPlayFinished();
}
