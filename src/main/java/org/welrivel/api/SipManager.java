package org.welrivel.api;

import android.content.Context;
import android.net.Uri;

/**
 * Constants of the SIP layer: the content URIs of the SDK store, broadcast actions and presence states.
 */
public final class SipManager {

    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    public static final String CALLLOGS_TABLE_NAME = "calllogs";
    public static final String MESSAGES_TABLE_NAME = "messages";

    public static String AUTHORITY = "org.welrivel.db";

    public static Uri CALLLOG_URI;
    public static Uri CALLLOG_ID_URI_BASE;

    public enum PresenceStatus {
        UNKNOWN, ONLINE, OFFLINE, BUSY, AWAY
    }

    static {
        buildUris();
    }

    private SipManager() {
    }

    /**
     * Binds the content URIs of accounts, call logs and messages to the application's authority.
     * @param context any context of the application
     */
    public static synchronized void initializeSipManagerAuthority(Context context) {
        if (context == null) return;
        String authority = context.getPackageName() + ".welrivel.db";
        if (!authority.equals(AUTHORITY)) {
            AUTHORITY = authority;
            buildUris();
            SipProfile.buildUris(authority);
            SipMessage.buildUris(authority);
        }
    }

    private static void buildUris() {
        CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/" + CALLLOGS_TABLE_NAME);
        CALLLOG_ID_URI_BASE = CALLLOG_URI;
    }
}
