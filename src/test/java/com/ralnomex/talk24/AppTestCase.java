package com.ralnomex.talk24;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ralnomex.talk24.util.PhoneManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
