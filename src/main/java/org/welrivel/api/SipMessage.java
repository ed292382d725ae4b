/*
 * Maps one row of the messages table to a Java object and back. A message is built either from
 * field values or from a cursor row read through the content provider. getContentValues turns it
 * into column values for an insert or an update. The static MESSAGE_URI follows SipManager's
 * authority: it is built when the class loads and rebuilt by SipManager whenever the authority
 * changes. It should therefore be read after the authority is set, not cached.
 */
package org.welrivel.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * One text message, a row of the messages table.
 */
public class SipMessage {

    /**
     * Column names of the messages table. DBProvider creates the table from these same constants,
     * so renaming one changes the schema.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_FROM = "sender";
    public static final String FIELD_FROM_FULL = "full_sender";
    public static final String FIELD_TO = "receiver";
    public static final String FIELD_CONTACT = "contact";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_MIME_TYPE = "mime_type";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_READ = "read";

    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_QUEUED = 6;
    public static final int MESSAGE_TYPE_FAILED = 5;

    public static Uri MESSAGE_URI;
    /**
     * The same Uri as MESSAGE_URI; a single message's URI is this with the row id appended.
     */
    public static Uri MESSAGE_ID_URI_BASE;

    static {
        buildUris(SipManager.AUTHORITY);
    }

    /**
     * Stays -1 unless the message is read from a database row that has an id.
     */
    private long id = -1;
    private String from = "";
    private String fullFrom = "";
    private String to = "";
    private String contact = "";
    private String body = "";
    private String mimeType = "text/plain";
    private int type = MESSAGE_TYPE_INBOX;
    private long date;
    private int status;
    private boolean read;

    /**
     * Leaves id at -1, status at 0 and read as false. Each argument is stored as given, including
     * null.
     */
    public SipMessage(String from, String to, String contact, String body, String mimeType, long date,
                      int type, String fullFrom) {
        this.from = from;
        this.to = to;
        this.contact = contact;
        this.body = body;
        this.mimeType = mimeType;
        this.date = date;
        this.type = type;
        this.fullFrom = fullFrom;
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on a row. Numeric
     * columns that are missing or null keep their defaults. Each text field takes the column's
     * value as is, which is null when the column is absent, and this overrides defaults such as
     * mimeType's text/plain.
     */
    public SipMessage(Cursor c) {
        ContentValues v = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, v);
        if (v.getAsLong(FIELD_ID) != null) id = v.getAsLong(FIELD_ID);
        from = v.getAsString(FIELD_FROM);
        fullFrom = v.getAsString(FIELD_FROM_FULL);
        to = v.getAsString(FIELD_TO);
        contact = v.getAsString(FIELD_CONTACT);
        body = v.getAsString(FIELD_BODY);
        mimeType = v.getAsString(FIELD_MIME_TYPE);
        if (v.getAsInteger(FIELD_TYPE) != null) type = v.getAsInteger(FIELD_TYPE);
        if (v.getAsLong(FIELD_DATE) != null) date = v.getAsLong(FIELD_DATE);
        if (v.getAsInteger(FIELD_STATUS) != null) status = v.getAsInteger(FIELD_STATUS);
        // read is true only for a non-zero integer; a missing or null column reads as unread.
        read = v.getAsInteger(FIELD_READ) != null && v.getAsInteger(FIELD_READ) != 0;
    }

    /**
     * Package-private so SipManager can rebuild the URIs after changing the authority.
     */
    static void buildUris(String authority) {
        MESSAGE_URI = Uri.parse("content://" + authority + "/" + SipManager.MESSAGES_TABLE_NAME);
        MESSAGE_ID_URI_BASE = MESSAGE_URI;
    }

    public static void initializeSipManagerAuthority(Context context) {
        SipManager.initializeSipManagerAuthority(context);
    }

    /**
     * The id is left out, so the result fits an insert and an update alike. read is stored as 1 or
     * 0 to match the INTEGER column.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_FROM, from);
        cv.put(FIELD_FROM_FULL, fullFrom);
        cv.put(FIELD_TO, to);
        cv.put(FIELD_CONTACT, contact);
        cv.put(FIELD_BODY, body);
        cv.put(FIELD_MIME_TYPE, mimeType);
        cv.put(FIELD_TYPE, type);
        cv.put(FIELD_DATE, date);
        cv.put(FIELD_STATUS, status);
        cv.put(FIELD_READ, read ? 1 : 0);
        return cv;
    }

    public long getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getFullFrom() {
        return fullFrom;
    }

    public String getTo() {
        return to;
    }

    public String getBody() {
        return body;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public int getStatus() {
        return status;
    }

    public boolean isRead() {
        return read;
    }
}
