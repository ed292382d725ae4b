package com.ralnomex.talk24.util;

import com.facebook.soloader.SoLoader;

import java.lang.reflect.Field;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/*
 * The host's part under Robolectric: Fresco's SoLoader has no native library directory here, and
 * typefaces that Calligraphy cached in an earlier test belong to that test's native objects.
 */
public class TestAppController extends AppController {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        try {
            for (String cache : new String[]{"sCachedFonts", "sCachedSpans"}) {
                Field field = TypefaceUtils.class.getDeclaredField(cache);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
