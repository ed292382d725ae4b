package com.ralnomex.talk24;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/* Settings.update (server settings JSON) and the Endpoints base and page overrides. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String GOOD = "{\"updateIntervalSeconds\":30,\"stun\":\"stun.x:3478\",\"baseUrl\":\"http://b\","
            + "\"sipuri\":\"sip.x\",\"forceUpdateUrl\":\"http://f\",\"updateUrl\":\"http://u\"}";
    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void goodJsonIsAppliedAndStored() {
        Settings settings = new Settings(prefs("pairs"));
        settings.update(GOOD);
        assertEquals(GOOD, prefs("pairs").getString("properties", null));
        assertEquals(asList("stun.x:3478", "sip.x", "http://b", "http://u", "http://f"), asList(settings.getStun(),
                settings.getSipURI(), settings.getBaseURL(), settings.getUpdateURL(), settings.getForceUpdateURL()));
        assertEquals(30, settings.getUpdateIntervalSeconds());
    }

    @Test
    public void badJsonLeavesStoredPropertiesUnchanged() {
        prefs("pairs").edit().putString("properties", GOOD).commit();
        Settings settings = new Settings(prefs("pairs"));
        settings.update(GOOD.replace("\"updateIntervalSeconds\":30,", "")); // the last key init reads
        settings.update("not json");
        assertEquals(GOOD, prefs("pairs").getString("properties", null));
    }

    @Test
    public void withoutOverridesTheBuiltInAddressesApply() {
        Endpoints endpoints = new Endpoints(app);
        assertEquals(asList("https://api.talk24.app/user/u1/devices", "https://www.talk24.app/about",
                        "https://www.talk24.app/support", "https://www.talk24.app/term"),
                asList(endpoints.getDevicesURL("u1"), endpoints.getAbout(), endpoints.getSupport(), endpoints.getTerm()));
    }

    @Test
    public void storedOverridesChangeEveryUrl() {
        prefs("endpoints").edit().putString("base-api", "http://h:1").putString("about", "http://h/a")
                .putString("support", "http://h/s").putString("term", "http://h/t").commit();
        Endpoints e = new Endpoints(app);
        assertEquals(asList("http://h/a", "http://h/s", "http://h/t"), asList(e.getAbout(), e.getSupport(), e.getTerm()));
        String b = "http://h:1";
        assertEquals(asList(b + "/auth/temp-pass", b + "/user/u1/devices", b + "/user/jpegPhoto/",
                        b + "/rk/gateway/smp?mobile=98912&pid=p1&type=callPackage",
                        b + "/rk/call-service?customerId=c1&limit=100&offset=0&orderBy=_id&orderDir=false&own=true"),
                asList(e.getTempPassURL(), e.getDevicesURL("u1"), e.getImageURL(), e.getBuyPackage("98912", "p1"),
                        e.getCallHistory("c1", 100)));
    }

    @Test
    public void setBaseApiMovesLaterUrlsAndIsKept() {
        Endpoints endpoints = new Endpoints(app);
        endpoints.setBaseApi("http://n:2");
        assertEquals("http://n:2/rk/rate", endpoints.getRateURL());
        assertEquals("http://n:2/auth/logout", new Endpoints(app).getLogout());
    }
}
