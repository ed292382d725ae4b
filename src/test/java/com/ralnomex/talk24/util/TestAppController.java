package com.ralnomex.talk24.util;

import com.facebook.soloader.SoLoader;

/*
 * The host's part under Robolectric: Fresco's SoLoader has no native library directory here.
 */
public class TestAppController extends AppController {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
