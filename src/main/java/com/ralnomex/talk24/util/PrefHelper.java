/*
 * Wraps the app's private SharedPreferences file TT_PREFERENCES behind a lazily created singleton,
 * with typed getters for stored session values. setContext must run first, because every method
 * reads sp or editor. Getters return the stored string, or an empty string when the key is absent,
 * and put writes one typed value. SPHelper opens the same file name, so both classes read and
 * write the same keys.
 */
package com.ralnomex.talk24.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefHelper {
    private static final String FILE_NAME = "TT_PREFERENCES";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String USER_NUMBER = "user_number";
    public static final String USER_PASS = "user_pass";
    public static final String USER_VoIP_PASS = "user_voip_pass";
    public static final String USER_ID = "user_id";
    public static final String COOKIE = "cookie";

    private PrefHelper() {
    }

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily and only once.
     */
    private static class HelperInstance {
        static final PrefHelper instance = new PrefHelper();
    }

    public static PrefHelper getInstance() {
        return HelperInstance.instance;
    }

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    public void setContext(Context context) {
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * An absent key yields "" rather than null. If put stored a non-String value under the key,
     * getString throws ClassCastException.
     */
    public String cookie() {
        return contains(COOKIE) ? sp.getString(COOKIE, null) : "";
    }

    public String customerId() {
        return contains(CUSTOMER_ID) ? sp.getString(CUSTOMER_ID, null) : "";
    }

    public String userNumber() {
        return contains(USER_NUMBER) ? sp.getString(USER_NUMBER, null) : "";
    }

    public String userPass() {
        return contains(USER_PASS) ? sp.getString(USER_PASS, null) : "";
    }

    public String userVoIPPass() {
        return contains(USER_VoIP_PASS) ? sp.getString(USER_VoIP_PASS, null) : "";
    }

    public String userId() {
        return contains(USER_ID) ? sp.getString(USER_ID, null) : "";
    }

    /**
     * Only the user id decides this: the other keys may all be present and the user still counts
     * as logged out.
     */
    public boolean isLoggedOut() {
        return !contains(USER_ID);
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    /**
     * Uses the editor created in setContext, and apply writes asynchronously.
     */
    public void clearAll() {
        editor.clear().apply();
    }

    public void remove(String key) {
        editor.remove(key).apply();
    }

    /**
     * Each call uses a fresh editor and applies at once. Only String, Integer, Boolean, Float and
     * Long values are stored. Any other type, or null, is skipped without error, and this is still
     * returned for chaining.
     */
    public PrefHelper put(String key, Object value) {
        SharedPreferences.Editor e = sp.edit();
        if (value instanceof String) {
            e.putString(key, (String) value).apply();
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value).apply();
        } else if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value).apply();
        } else if (value instanceof Float) {
            e.putFloat(key, (Float) value).apply();
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value).apply();
        }

        return this;
    }
}
