/*
 * Broadcast receiver that forwards headset hook presses to a statically registered state receiver
 * and stops the broadcast when that receiver handles the press; until one is registered,
 * broadcasts are ignored.
 */
package org.welrivel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.welrivel.utils.Log;
import org.welrivel.voip.UAStateReceiver;

public class HeadsetButtonReceiver extends BroadcastReceiver {

    private final static String THIS_FILE = "HeadsetButtonReceiver";

    private static UAStateReceiver uaReceiver = null;

    public static void setService(UAStateReceiver receiver) {
        uaReceiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(THIS_FILE, "onReceive");
        if (uaReceiver == null) {
            return;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.d(THIS_FILE, "Key : " + (event != null ? event.getKeyCode() : null));
            // Only the key-down of the hook key is passed on, so the key-up of the same press is
            // ignored.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                    && uaReceiver.handleHeadsetButton()) {
                // Aborting takes effect only for an ordered broadcast, where it keeps later
                // receivers from acting on the same press.
                abortBroadcast();
            }
        }
    }
}
