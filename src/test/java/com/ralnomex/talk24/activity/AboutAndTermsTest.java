/*
 * Checks that the main screen's side-menu items for about and terms each open WebViewScreen
 * loading the matching page on the test server.
 */
package com.ralnomex.talk24.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AboutAndTermsTest extends AppTestCase {
    private String pageOpenedBy(Base base, int menuItem) {
        tapMenuItem(base, menuItem);
        WebViewScreen web = Robolectric.buildActivity(WebViewScreen.class, shadowOf(base).getNextStartedActivity()).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void aboutAndTermsShowTheSettingsPages() throws Exception {
        Base base = openMain("09121110005", new Intent());
        // Waits until the settings fetched from the server hold its base URL, so the menu items
        // open the server's pages and not other ones.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return Helper.settings.getPrivacyPolicyURL().startsWith(server.baseUrl()); }
        });
        // Menu positions 3 and 5 are the two items checked; each call taps one and builds the
        // WebViewScreen its intent names.
        assertEquals(server.baseUrl() + "/pages/about", pageOpenedBy(base, 3));
        assertEquals(server.baseUrl() + "/pages/terms", pageOpenedBy(base, 5));
    }
}
