package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings of the SDK, kept in the application's default shared preferences.
 * Numbers are stored as strings, as the settings screens of the SDK write them.
 */
public class PreferencesWrapper {

    public static final String LOG_LEVEL = "log_level";
    public static final String LOG_USE_DIRECT_FILE = "log_use_direct_file";
    public static final String USE_VIDEO = "use_video";
    public static final String REGISTER_TIMEOUT = "register_timeout";
    public static final String HANGUP_TIMEOUT = "hangup_timeout";
    public static final String ENABLE_STUN = "enable_stun";
    public static final String STUN_SERVER = "stun_server";
    public static final String HAS_BEEN_QUIT = "has_been_quit";
    private static final String CODEC_PRIORITY_PREFIX = "codec_priority_";

    private static final Map<String, String> STRING_DEFAULTS = new HashMap<String, String>();
    private static final Map<String, Boolean> BOOLEAN_DEFAULTS = new HashMap<String, Boolean>();

    static {
        STRING_DEFAULTS.put(LOG_LEVEL, "4");
        STRING_DEFAULTS.put(REGISTER_TIMEOUT, "15000");
        STRING_DEFAULTS.put(HANGUP_TIMEOUT, "3000");

        BOOLEAN_DEFAULTS.put(LOG_USE_DIRECT_FILE, false);
        BOOLEAN_DEFAULTS.put(USE_VIDEO, false);
        BOOLEAN_DEFAULTS.put(HAS_BEEN_QUIT, false);
    }

    private final SharedPreferences prefs;

    public PreferencesWrapper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setPreferenceStringValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getPreferenceStringValue(String key) {
        String def = STRING_DEFAULTS.get(key);
        return prefs.getString(key, def);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getPreferenceBooleanValue(String key) {
        Boolean def = BOOLEAN_DEFAULTS.get(key);
        return prefs.getBoolean(key, def != null && def);
    }

    public void setPreferenceFloatValue(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public void setPreferenceIntegerValue(String key, int value) {
        setPreferenceStringValue(key, String.valueOf(value));
    }

    /**
     * @return the integer stored as a string under key, or its default; -1 when that does not parse
     */
    public int getPreferenceIntegerValue(String key) {
        try {
            return Integer.parseInt(getPreferenceStringValue(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setCodecPriority(String codecName, short priority) {
        setPreferenceStringValue(CODEC_PRIORITY_PREFIX + codecName, String.valueOf(priority));
    }

    /**
     * @return the priority of the codec rtpmap name (e.g. "PCMU/8000/1"), 0 meaning disabled
     */
    public short getCodecPriority(String codecName) {
        try {
            return Short.parseShort(prefs.getString(CODEC_PRIORITY_PREFIX + codecName, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @param context the application context
     * @param isDump true for a dump file name, false for the current log file
     * @return the log file under the application's files directory, null without context
     */
    public static File getLogsFile(Context context, boolean isDump) {
        if (context == null) return null;
        File dir = new File(context.getFilesDir(), "logs");
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return new File(dir, (isDump ? "dump_" : "log_") + date + ".txt");
    }
}
