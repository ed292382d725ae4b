/*
 * Serves the SDK's accounts, call logs and messages tables from one SQLite database through the
 * ContentProvider interface. Every operation maps the URI to a table with tableOf. When the URI
 * carries a second path segment, the operation puts an _id condition in front of the caller's
 * selection and the matching id in front of its arguments. The provider takes its context in the
 * constructor, and getProvider fetches the application's instance. onCreate must run before any
 * query, insert, update or delete, because those use the helper it creates. Column names come from
 * the SipProfile, CallLog and SipMessage constants.
 */
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;

/**
 * Store of the SDK on SQLite: accounts, call logs and messages, addressed by content URI
 * (content://authority/table[/id]). Values always go to SQL as parameters.
 */
public class DBProvider extends ContentProvider {

    private static final String THIS_FILE = "DBProvider";
    private static final String DATABASE_NAME = "welrivel_sdk.db";
    /**
     * Raising this runs onUpgrade, which drops all three tables along with their data.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * All fourteen account columns, id included, for reading a complete SipProfile.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = new String[]{
            SipProfile.FIELD_ID, SipProfile.FIELD_ACTIVE, SipProfile.FIELD_PRIORITY, SipProfile.FIELD_DISPLAY_NAME,
            SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI, SipProfile.FIELD_PROXY, SipProfile.FIELD_REALM,
            SipProfile.FIELD_SCHEME, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATATYPE, SipProfile.FIELD_DATA,
            SipProfile.FIELD_REG_TIMEOUT, SipProfile.FIELD_TRANSPORT
    };

    /**
     * Supplied by the constructor and used only when onCreate builds the helper.
     */
    private final Context mContext;
    private DBHelper mOpenHelper;

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Where these columns have defaults, they equal SipProfile's field defaults, so a row
            // inserted without them loads with the same values as a new profile.
            db.execSQL("CREATE TABLE " + SipManager.ACCOUNTS_TABLE_NAME + " ("
                    + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SipProfile.FIELD_ACTIVE + " INTEGER DEFAULT 1,"
                    + SipProfile.FIELD_PRIORITY + " INTEGER DEFAULT 0,"
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
                    + SipProfile.FIELD_ACC_ID + " TEXT,"
                    + SipProfile.FIELD_REG_URI + " TEXT,"
                    + SipProfile.FIELD_PROXY + " TEXT,"
                    + SipProfile.FIELD_REALM + " TEXT,"
                    + SipProfile.FIELD_SCHEME + " TEXT,"
                    + SipProfile.FIELD_USERNAME + " TEXT,"
                    + SipProfile.FIELD_DATATYPE + " INTEGER DEFAULT 0,"
                    + SipProfile.FIELD_DATA + " TEXT,"
                    + SipProfile.FIELD_REG_TIMEOUT + " INTEGER DEFAULT 300,"
                    + SipProfile.FIELD_TRANSPORT + " INTEGER DEFAULT 1)");
            // The new flag starts at 1 unless the insert sets it, and duration starts at 0.
            db.execSQL("CREATE TABLE " + SipManager.CALLLOGS_TABLE_NAME + " ("
                    + CallLog.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CallLog.FIELD_ACCOUNT_ID + " TEXT,"
                    + CallLog.FIELD_REMOTE_CONTACT + " TEXT,"
                    + CallLog.FIELD_NUMBER + " TEXT,"
                    + CallLog.FIELD_DATE + " INTEGER,"
                    + CallLog.FIELD_DURATION + " INTEGER DEFAULT 0,"
                    + CallLog.FIELD_TYPE + " INTEGER,"
                    + CallLog.FIELD_STATUS_CODE + " INTEGER,"
                    + CallLog.FIELD_STATUS_TEXT + " TEXT,"
                    + CallLog.FIELD_IS_LOCAL_HANGUP + " INTEGER DEFAULT 0,"
                    + CallLog.FIELD_NEW + " INTEGER DEFAULT 1)");
            // status and read default to 0 when an insert omits them.
            db.execSQL("CREATE TABLE " + SipManager.MESSAGES_TABLE_NAME + " ("
                    + SipMessage.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SipMessage.FIELD_FROM + " TEXT,"
                    + SipMessage.FIELD_FROM_FULL + " TEXT,"
                    + SipMessage.FIELD_TO + " TEXT,"
                    + SipMessage.FIELD_CONTACT + " TEXT,"
                    + SipMessage.FIELD_BODY + " TEXT,"
                    + SipMessage.FIELD_MIME_TYPE + " TEXT,"
                    + SipMessage.FIELD_TYPE + " INTEGER,"
                    + SipMessage.FIELD_DATE + " INTEGER,"
                    + SipMessage.FIELD_STATUS + " INTEGER DEFAULT 0,"
                    + SipMessage.FIELD_READ + " INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The tables are dropped before being recreated, so an upgrade loses every stored
            // account, call log and message.
            db.execSQL("DROP TABLE IF EXISTS " + SipManager.ACCOUNTS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + SipManager.CALLLOGS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + SipManager.MESSAGES_TABLE_NAME);
            onCreate(db);
        }
    }

    public DBProvider(Context context) {
        mContext = context;
    }

    /**
     * @return the application's provider (AbtoApplication)
     */
    public static ContentProvider getProvider(Context context) {
        // Casts the application context, so it throws ClassCastException in an application that
        // doesn't implement AbtoApplicationInterface.
        return ((AbtoApplicationInterface) context.getApplicationContext()).getContentProvider();
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper. The database file is opened by the first getReadableDatabase or
        // getWritableDatabase call.
        mOpenHelper = new DBHelper(mContext);
        return true;
    }

    /** Table and optional row id of a content://authority/table[/id] URI. */
    private static String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) throw new IllegalArgumentException("Unknown URI " + uri);
        String table = segments.get(0);
        // Only the first segment names the table, and only the three table names are accepted;
        // anything else throws IllegalArgumentException.
        if (!table.equals(SipManager.ACCOUNTS_TABLE_NAME) && !table.equals(SipManager.CALLLOGS_TABLE_NAME)
                && !table.equals(SipManager.MESSAGES_TABLE_NAME)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private static boolean hasId(Uri uri) {
        // Any second segment counts as a row id, and argsWithId then parses it as a number.
        return uri.getPathSegments().size() > 1;
    }

    private static String whereWithId(Uri uri, String selection) {
        if (!hasId(uri)) return selection;
        // The caller's selection is parenthesised so an OR inside it can't widen the match beyond
        // this id, as in _id=? AND (a=? OR b=?).
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] argsWithId(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) return selectionArgs;
        // ContentUris.parseId reads the last path segment and throws NumberFormatException if it
        // isn't a number.
        String id = String.valueOf(ContentUris.parseId(uri));
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        // The id goes first to match the _id=? that whereWithId puts first. Example:
        // .../accounts/7 with selection active=? and args [1] gives _id=? AND (active=?) with args
        // [7, 1].
        args[0] = id;
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }

    /**
     * Accounts sort by descending priority and then ascending id, call logs newest first, and
     * messages oldest first. tableOf has already limited the table to these three, so the last
     * return serves messages.
     */
    private static String defaultSortOrder(String table) {
        if (table.equals(SipManager.ACCOUNTS_TABLE_NAME)) {
            return SipProfile.FIELD_PRIORITY + " DESC, " + SipProfile.FIELD_ID + " ASC";
        }
        if (table.equals(SipManager.CALLLOGS_TABLE_NAME)) {
            return CallLog.FIELD_DATE + " DESC, " + CallLog.FIELD_ID + " DESC";
        }
        return SipMessage.FIELD_DATE + " ASC, " + SipMessage.FIELD_ID + " ASC";
    }

    @Override
    public String getType(Uri uri) {
        String table = tableOf(uri);
        // Row URIs report an item type and table URIs a directory type, each with the table name
        // as suffix.
        return (hasId(uri) ? "vnd.android.cursor.item/vnd.welrivel." : "vnd.android.cursor.dir/vnd.welrivel.") + table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableOf(uri);
        // A null or empty sort order gets the table's default order.
        if (TextUtils.isEmpty(sortOrder)) sortOrder = defaultSortOrder(table);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The cursor is returned open, and the caller must close it.
        return db.query(table, projection, whereWithId(uri, selection), argsWithId(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Null values are replaced with an empty set.
        long rowId = db.insert(table, null, values == null ? new ContentValues() : values);
        // SQLiteDatabase.insert returns -1 on failure; that failure is logged and reported as
        // null, not thrown.
        if (rowId < 0) {
            Log.e(THIS_FILE, "Failed to insert row into " + uri);
            return null;
        }
        // The new row id is appended to the given URI, so inserting into .../accounts returns
        // .../accounts/<id>.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Returns the number of rows changed. With an id URI at most one row matches, since _id is
        // the primary key.
        return db.update(table, values, whereWithId(uri, selection), argsWithId(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Like update, this returns the count of deleted rows, and an id URI limits the delete to
        // that one row.
        return db.delete(table, whereWithId(uri, selection), argsWithId(uri, selectionArgs));
    }
}
