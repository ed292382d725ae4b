package org.welrivel.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;

/**
 * Configuration of the phone: settings kept by {@link PreferencesWrapper} and accounts kept as
 * {@link SipProfile} rows of {@link DBProvider}.
 */
public class AbtoPhoneCfg {

    private static final String THIS_FILE = "AbtoPhoneCfg";

    public enum SignalingTransportType {
        UDP(1), TCP(2), TLS(3);

        private final int value;

        SignalingTransportType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SignalingTransportType getTypeByValue(int value) {
            for (SignalingTransportType t : values()) {
                if (t.value == value) return t;
            }
            return UDP;
        }
    }

    private final Context mContext;
    private PreferencesWrapper prefs;

    public AbtoPhoneCfg(Context context) {
        mContext = context;
        prefs = new PreferencesWrapper(context);
    }

    public PreferencesWrapper getConfig() {
        return prefs;
    }

    public void onDestroy() {
        // nothing is held open: preferences are written at once, the store belongs to the application
    }

    //***** MEDIA

    public void setCodecPriority(Codec codec, short priority) {
        prefs.setCodecPriority(codec.getName(), priority);
    }

    public short getCodecPriority(Codec codec) {
        return prefs.getCodecPriority(codec.getName());
    }

    public boolean isVideoCallEnabled() {
        return prefs.getPreferenceBooleanValue(PreferencesWrapper.USE_VIDEO);
    }

    //***** SIGNALING

    /** @param timeout time allowed for a REGISTER to get its final answer, in milliseconds */
    public void setRegisterTimeout(int timeout) {
        prefs.setPreferenceIntegerValue(PreferencesWrapper.REGISTER_TIMEOUT, timeout);
    }

    public int getRegisterTimeout() {
        return prefs.getPreferenceIntegerValue(PreferencesWrapper.REGISTER_TIMEOUT);
    }

    /** @param timeout time allowed for a BYE or CANCEL to end the call, in milliseconds */
    public void setHangupTimeout(int timeout) {
        prefs.setPreferenceIntegerValue(PreferencesWrapper.HANGUP_TIMEOUT, timeout);
    }

    public int getHangupTimeout() {
        return prefs.getPreferenceIntegerValue(PreferencesWrapper.HANGUP_TIMEOUT);
    }

    public void setSTUNEnabled(boolean enabled) {
        prefs.setPreferenceBooleanValue(PreferencesWrapper.ENABLE_STUN, enabled);
    }

    public void setSTUNServer(String server) {
        prefs.setPreferenceStringValue(PreferencesWrapper.STUN_SERVER, server == null ? "" : server);
    }

    //***** ACCOUNTS

    private ContentProvider provider() {
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        return DBProvider.getProvider(mContext);
    }

    /**
     * Add the account user@domain, or update it when it exists already.
     * @param domain registrar domain, host[:port]
     * @param proxy outbound proxy, host[:port], may be null or the domain itself
     * @param user SIP user
     * @param password password of the digest authentication
     * @param authId user name of the digest authentication, the SIP user when null
     * @param displayName display name, may be null
     * @param expires registration interval in seconds
     * @param isDefault whether the account becomes the one the phone uses first
     * @return the account id
     */
    public long addAccount(String domain, String proxy, String user, String password, String authId,
                           String displayName, int expires, boolean isDefault) {
        SipProfile profile = new SipProfile();
        profile.display_name = displayName == null ? "" : displayName;
        String address = "sip:" + user + "@" + domain;
        profile.acc_id = profile.display_name.length() > 0
                ? "\"" + profile.display_name + "\" <" + address + ">" : "<" + address + ">";
        profile.reg_uri = "sip:" + domain;
        profile.proxy = (proxy == null || proxy.length() == 0) ? null
                : (proxy.startsWith("sip:") || proxy.startsWith("sips:") ? proxy : "sip:" + proxy);
        profile.realm = "*";
        profile.scheme = "Digest";
        profile.username = (authId == null || authId.length() == 0) ? user : authId;
        profile.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
        profile.data = password;
        profile.reg_timeout = expires;
        profile.transport = SignalingTransportType.UDP.getValue();
        profile.active = true;

        ContentProvider cp = provider();
        long existing = findAccount(cp, address);
        if (isDefault) {
            ContentValues lower = new ContentValues();
            lower.put(SipProfile.FIELD_PRIORITY, 0);
            cp.update(SipProfile.ACCOUNT_URI, lower, null, null);
            profile.priority = 1;
        }
        if (existing != SipProfile.INVALID_ID) {
            profile.id = existing;
            if (!isDefault) {
                SipProfile old = getAccount(existing);
                if (old != null) profile.priority = old.priority;
            }
            cp.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, existing), profile.getDbContentValues(), null, null);
            Log.d(THIS_FILE, "Account updated " + profile.acc_id + " id=" + existing);
            return existing;
        }
        Uri uri = cp.insert(SipProfile.ACCOUNT_URI, profile.getDbContentValues());
        profile.id = uri == null ? SipProfile.INVALID_ID : ContentUris.parseId(uri);
        Log.d(THIS_FILE, "Account added " + profile.acc_id + " id=" + profile.id);
        return profile.id;
    }

    private long findAccount(ContentProvider cp, String address) {
        Cursor c = cp.query(SipProfile.ACCOUNT_URI, new String[]{SipProfile.FIELD_ID, SipProfile.FIELD_ACC_ID}, null, null, null);
        if (c == null) return SipProfile.INVALID_ID;
        try {
            while (c.moveToNext()) {
                SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(c.getString(1));
                if (address.equalsIgnoreCase(infos.getUri())) return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return SipProfile.INVALID_ID;
    }

    public SipProfile getAccount(long accountId) {
        provider();
        return SipProfile.getProfileFromDbId(mContext, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
    }

    public void updateAccount(SipProfile account) {
        if (account == null || account.id == SipProfile.INVALID_ID) return;
        provider().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                account.getDbContentValues(), null, null);
    }
}
