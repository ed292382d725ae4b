package com.ralnomex.talk24;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.ralnomex.talk24.activity.Base;
import com.ralnomex.talk24.activity.LaunchScreen;
import com.ralnomex.talk24.util.PhoneManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/*
 * Runs each test against the stand-in servers on loopback, with the app pointed at them through
 * the "endpoints" preference, and with the app's process-wide singletons as a new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StandIn server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit()
                .putString("base-api", server.baseUrl()).commit();
        setStatic(Helper.class, "initialized", false);
        setStatic(PhoneManager.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts LaunchScreen with the intent as the launcher would, lets it route and starts the screen it opened. */
    protected static <T extends Activity> T launchInto(Class<T> screen, Intent start) {
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Robolectric.buildActivity(screen, shadowOf(launch).getNextStartedActivity()).setup().get();
    }

    /**
     * Signs the number in, starts the app as the launcher does (with the intent's extras) and waits until
     * the main screen has the customer's details; the main screen's permission request is cleared.
     */
    protected Base openMain(String number, Intent start) throws Exception {
        signIn(number);
        final Base base = launchInto(Base.class, start);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return app.getSharedPreferences("TT_PREFERENCES", 0).contains("customer_id"); }
        });
        shadowOf(base).clearNextStartedActivities();
        return base;
    }

    /** Taps the main screen's side-menu item at the position. */
    protected static void tapMenuItem(Base base, int position) {
        RecyclerView items = base.findViewById(R.id.rv_items);
        items.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** A pull to refresh: what SwipeRefreshLayout does at the end of the gesture, calling its refresh listener. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Signs a number ("09…") in on the stand-in through its HTTP API as the sign-up screens do
     * (temp-pass, then /auth with the code it issued) and stores what they store on success.
     */
    protected StandIn.User signIn(String number) throws Exception {
        String national = number.substring(1);
        post("/auth/temp-pass", "{\"mobile\":\"0098" + national + "\",\"device\":{\"os\":\"android\"}}");
        String cookie = post("/auth", "{\"username\":\"" + national + "\",\"password\":\""
                + server.lastCode(number) + "\",\"rememberMe\":true}").getHeaderField("Set-Cookie").split(";")[0];
        StandIn.User user = server.user(number);
        app.getSharedPreferences("TT_PREFERENCES", Context.MODE_PRIVATE).edit().putString("user_id", user.id)
                .putString("user_number", user.number).putString("cookie", cookie).commit();
        app.getSharedPreferences("pairs", Context.MODE_PRIVATE).edit().putString("cookies", cookie).commit();
        return user;
    }

    private HttpURLConnection post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) fail(path + " answered " + c.getResponseCode());
        return c;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
