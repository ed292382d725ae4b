/*
 * Tests how LaunchScreen routes at startup. launch() sets the activity up, then runs one second of
 * main-looper time so posted or delayed work finishes before the checks. The next started activity
 * then shows the route: SignUp for a new install, while the Firebase token is pushed to the
 * server's installs; Base when TT_PREFERENCES holds user_id; nothing without a network, with a
 * refresh image and a message shown instead.
 */
package com.ralnomex.talk24.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LaunchScreenTest extends AppTestCase {
    private LaunchScreen launch() {
        LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        // Without idling, the routing work might not have run when the test reads the started
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    @Test
    public void newInstallPushesTokenAndRoutesToSignUp() throws Exception {
        LaunchScreen screen = launch();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
        // The install token is sent asynchronously, so the test polls for it after routing is
        // already checked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.installs().contains(FirebaseInstanceId.getInstance().getToken());
            }
        });
    }

    @Test
    public void signedInUserRoutesToMainScreen() {
        // commit() writes synchronously, so user_id is stored before LaunchScreen reads it.
        app.getSharedPreferences("TT_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("user_id", "u1").commit();
        LaunchScreen screen = launch();
        assertEquals(Base.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkShowsRefreshAndNoInternetText() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes LaunchScreen stay put and show imageView and textView2.
        shadowOf(cm).setActiveNetworkInfo(null);
        LaunchScreen screen = launch();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textView2).getVisibility());
    }
}
