/*
 * Maps one row of the accounts table to public fields and back, and loads an account by its row id
 * through the application's content provider. Where the table has a column default, the field
 * starts at that same default, so a fresh profile and a row inserted without those columns agree.
 * createFromContentValues overwrites only fields whose keys are present, so a query with a narrow
 * projection leaves the other fields at their defaults. The SIP address in acc_id is parsed with
 * SipUri on each call to getSipDomain or getSipUserName.
 */
package org.welrivel.api;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.welrivel.db.DBProvider;
import org.welrivel.utils.Log;

/**
 * One SIP account, a row of the accounts table.
 */
public class SipProfile {

    private static final String THIS_FILE = "SipProfile";

    /**
     * Column names shared with DBProvider's CREATE TABLE, so they define the schema as well.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_ACC_ID = "acc_id";
    public static final String FIELD_REG_URI = "reg_uri";
    public static final String FIELD_PROXY = "proxy";
    public static final String FIELD_REALM = "realm";
    public static final String FIELD_SCHEME = "scheme";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_DATATYPE = "datatype";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_REG_TIMEOUT = "reg_timeout";
    public static final String FIELD_TRANSPORT = "transport";

    public static final int CRED_DATA_PLAIN_PASSWD = 0;
    /**
     * Row id of a profile that is not stored yet; getProfileFromDbId returns null for it without
     * querying.
     */
    public static final long INVALID_ID = -1;

    public static Uri ACCOUNT_URI;
    /**
     * The same Uri as ACCOUNT_URI; ContentUris.withAppendedId adds the row id to address one
     * account.
     */
    public static Uri ACCOUNT_ID_URI_BASE;

    static {
        // Built with the authority current when the class loads; SipManager calls buildUris again
        // when the authority changes.
        buildUris(SipManager.AUTHORITY);
    }

    public long id = INVALID_ID;
    public boolean active = true;
    public int priority = 0;
    public String display_name = "";
    /**
     * SIP address of the account, parsed by getSipDomain and getSipUserName. A null value parses
     * to empty parts.
     */
    public String acc_id = null;
    public String reg_uri = null;
    public String proxy = null;
    public String realm = "*";
    public String scheme = "Digest";
    public String username = null;
    public int datatype = CRED_DATA_PLAIN_PASSWD;
    public String data = null;
    public int reg_timeout = 300;
    public int transport = 1;

    public SipProfile() {
    }

    /**
     * The cursor must already be on a row, and only the columns it holds are read.
     */
    public SipProfile(Cursor c) {
        createFromDb(c);
    }

    static void buildUris(String authority) {
        ACCOUNT_URI = Uri.parse("content://" + authority + "/" + SipManager.ACCOUNTS_TABLE_NAME);
        ACCOUNT_ID_URI_BASE = ACCOUNT_URI;
    }

    public static void initializeSipManagerAuthority(Context context) {
        SipManager.initializeSipManagerAuthority(context);
    }

    private void createFromDb(Cursor c) {
        ContentValues cv = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, cv);
        createFromContentValues(cv);
    }

    public void createFromContentValues(ContentValues v) {
        if (v.containsKey(FIELD_ID)) id = v.getAsLong(FIELD_ID);
        // Any non-zero integer counts as active. A null or non-numeric value falls back to 1,
        // which means active.
        if (v.containsKey(FIELD_ACTIVE)) active = asInt(v, FIELD_ACTIVE, 1) != 0;
        if (v.containsKey(FIELD_PRIORITY)) priority = asInt(v, FIELD_PRIORITY, 0);
        if (v.containsKey(FIELD_DISPLAY_NAME)) display_name = v.getAsString(FIELD_DISPLAY_NAME);
        if (v.containsKey(FIELD_ACC_ID)) acc_id = v.getAsString(FIELD_ACC_ID);
        if (v.containsKey(FIELD_REG_URI)) reg_uri = v.getAsString(FIELD_REG_URI);
        if (v.containsKey(FIELD_PROXY)) proxy = v.getAsString(FIELD_PROXY);
        if (v.containsKey(FIELD_REALM)) realm = v.getAsString(FIELD_REALM);
        if (v.containsKey(FIELD_SCHEME)) scheme = v.getAsString(FIELD_SCHEME);
        if (v.containsKey(FIELD_USERNAME)) username = v.getAsString(FIELD_USERNAME);
        if (v.containsKey(FIELD_DATATYPE)) datatype = asInt(v, FIELD_DATATYPE, 0);
        if (v.containsKey(FIELD_DATA)) data = v.getAsString(FIELD_DATA);
        if (v.containsKey(FIELD_REG_TIMEOUT)) reg_timeout = asInt(v, FIELD_REG_TIMEOUT, 300);
        if (v.containsKey(FIELD_TRANSPORT)) transport = asInt(v, FIELD_TRANSPORT, 1);
    }

    /**
     * ContentValues.getAsInteger returns null both for a null value and for a string that is not a
     * number, so def covers both cases. For example, a stored reg_timeout of "abc" reads as 300.
     */
    private static int asInt(ContentValues v, String key, int def) {
        Integer i = v.getAsInteger(key);
        return i == null ? def : i;
    }

    /**
     * @return the row without its id, for insert or update
     */
    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_ACTIVE, active ? 1 : 0);
        cv.put(FIELD_PRIORITY, priority);
        cv.put(FIELD_DISPLAY_NAME, display_name);
        cv.put(FIELD_ACC_ID, acc_id);
        cv.put(FIELD_REG_URI, reg_uri);
        cv.put(FIELD_PROXY, proxy);
        cv.put(FIELD_REALM, realm);
        cv.put(FIELD_SCHEME, scheme);
        cv.put(FIELD_USERNAME, username);
        cv.put(FIELD_DATATYPE, datatype);
        cv.put(FIELD_DATA, data);
        cv.put(FIELD_REG_TIMEOUT, reg_timeout);
        cv.put(FIELD_TRANSPORT, transport);
        return cv;
    }

    /**
     * @return the domain (host[:port]) of the account's own address
     */
    public String getSipDomain() {
        SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(acc_id);
        return infos.domain;
    }

    /**
     * @return the user part of the account's own address
     */
    public String getSipUserName() {
        // Parses acc_id again on every call, just as getSipDomain does.
        SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(acc_id);
        return infos.userName;
    }

    public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
        // No query is made for an unsaved profile id.
        if (profileId == INVALID_ID) return null;
        // Sets the authority before ACCOUNT_ID_URI_BASE is read, so the row URI is built on the
        // application's authority.
        initializeSipManagerAuthority(ctxt);
        ContentProvider provider = DBProvider.getProvider(ctxt);
        // A null projection returns every column. With a partial projection, fields not selected
        // keep their defaults.
        Cursor c = provider.query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId), projection, null, null, null);
        if (c == null) return null;
        try {
            // Only the first row is read; an id with no row gives null.
            if (c.moveToFirst()) {
                return new SipProfile(c);
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "Error reading account " + profileId, e);
        } finally {
            // Runs on every path, including the early return of the new profile, so the cursor is
            // always closed.
            c.close();
        }
        return null;
    }
}
