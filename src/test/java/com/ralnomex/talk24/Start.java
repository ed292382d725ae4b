package com.ralnomex.talk24;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralnomex.talk24.activity.LaunchScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/*
 * The start command (README): starts LaunchScreen in its host as Android would, against the
 * stand-in servers, lets it route and prints the screen it reached. Run only when named.
 */
public class Start extends AppTestCase {
    @Test
    public void start() throws Exception {
        LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(screen).getNextStartedActivity();
        Activity reached = next == null ? screen : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("App started against " + server.baseUrl() + "; screen reached: "
                + reached.getClass().getSimpleName());
    }
}
