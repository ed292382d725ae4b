/*
 * The application: the SIP SDK's application (phone and its content provider), plus the one
 * Volley request queue every request goes through, Fresco for the drawee views and Calligraphy
 * with the app's default font.
 */
package com.ralnomex.talk24.util;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralnomex.talk24.R;

import org.welrivel.sdk.AbtoApplication;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppController extends AbtoApplication {
    private static AppController instance;
    private RequestQueue requestQueue;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/IRANSans.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
