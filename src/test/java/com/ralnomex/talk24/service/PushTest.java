/*
 * Drives push messages through MyFirebaseMessagingService and checks what the app's screens do
 * with them. push() starts the service with the JSON from body() as its "body" extra, then runs
 * the main looper until it is idle, so work the service posted to the UI thread is done before any
 * assertion. notice() then reads the text of the newest dialog, which must be a showing
 * SimpleNotify. A text push shows its pdata; a url push shows the extraData title and opens its
 * pdata in WebViewScreen on a click; a settings push reaches a started CoreActivity but not a
 * stopped one. A body given in the launch Intent is shown the same way by the main screen and by
 * SignUp.
 */
package com.ralnomex.talk24.service;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.activity.Base;
import com.ralnomex.talk24.activity.SignUp;
import com.ralnomex.talk24.activity.WebViewScreen;
import com.ralnomex.talk24.dialog.SimpleNotify;
import com.ralnomex.talk24.util.CoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestCase {
    /** A screen that keeps the settings it is handed. */
    public static class SettingsScreen extends CoreActivity {
        String setting;

        @Override
        public void onReceiveSetting(String data) { setting = data; }
    }

    private static String body(String ptype, String pdata) {
        // pdata is put into the JSON as it is, so it must hold no quote or backslash; the URL and
        // "{}" values used here hold neither. The extraData title is always "Read the news".
        return "{\"ptype\":\"" + ptype + "\",\"pdata\":\"" + pdata
                + "\",\"extraData\":{\"subject\":\"News\",\"title\":\"Read the news\"}}";
    }

    private void push(String body) {
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent(app, MyFirebaseMessagingService.class).putExtra("body", body)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String notice() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails when no dialog has been shown, when the newest dialog is of another class, or when
        // it has already been dismissed.
        assertTrue(d instanceof SimpleNotify && d.isShowing());
        return ((TextView) d.findViewById(R.id.done_setting_text)).getText().toString();
    }

    @Test
    public void pushesReachTheStartedScreenOnly() throws Exception {
        Base base = openMain("09121110006", new Intent());
        push(body("text", "Your package was renewed"));
        assertEquals("Your package was renewed", notice());

        push(body("url", server.baseUrl() + "/pages/terms"));
        assertEquals("Read the news", notice());
        // Clicking the notice's text is what starts WebViewScreen; the screen is then built from
        // the Intent that base recorded as started.
        ShadowDialog.getLatestDialog().findViewById(R.id.done_setting_text).performClick();
        WebViewScreen web = Robolectric.buildActivity(WebViewScreen.class, shadowOf(base).getNextStartedActivity()).setup().get();
        assertEquals(server.baseUrl() + "/pages/terms", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        ActivityController<SettingsScreen> other = Robolectric.buildActivity(SettingsScreen.class).setup();
        push(body("settings", "{}"));
        assertEquals("{}", other.get().setting);
        other.pause().stop();
        // Once paused and stopped, the screen no longer gets settings, so this push leaves the
        // earlier "{}" in place.
        push(body("settings", "stopped"));
        assertEquals("{}", other.get().setting);
    }

    @Test
    public void bodyGivenAtLaunchIsShownByMainAndSignUp() throws Exception {
        String url = server.baseUrl() + "/pages/about";
        openMain("09121110007", new Intent().putExtra("body", body("url", url)));
        assertEquals("Read the news", notice());
        // Forgets the main screen's dialog so that notice() can only find the one SignUp shows. It
        // also empties TT_PREFERENCES so that SignUp starts without what openMain stored there.
        ShadowDialog.reset();
        app.getSharedPreferences("TT_PREFERENCES", 0).edit().clear().commit();
        launchInto(SignUp.class, new Intent().putExtra("body", body("text", "Welcome back")));
        assertEquals("Welcome back", notice());
    }
}
