/*
 * Holds the database id, number and call type of one call-log row, read from ContentValues under
 * the FIELD_ column names. The type is compared against INCOMING_TYPE, OUTGOING_TYPE or
 * MISSED_TYPE.
 */
package org.welrivel.utils;

import android.content.ContentValues;

/**
 * One ended call, a row of the call-log table.
 */
public class CallLog {

    public static final String FIELD_ID = "_id";
    public static final String FIELD_ACCOUNT_ID = "account_id";
    public static final String FIELD_REMOTE_CONTACT = "remote_contact";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_DURATION = "duration";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STATUS_CODE = "status_code";
    public static final String FIELD_STATUS_TEXT = "status_text";
    public static final String FIELD_IS_LOCAL_HANGUP = "is_local_hangup";
    public static final String FIELD_NEW = "new";

    public static final int INCOMING_TYPE = 1;
    public static final int OUTGOING_TYPE = 2;
    public static final int MISSED_TYPE = 3;

    /**
     * Stays -1 unless the values passed to the constructor carry an _id.
     */
    private long id = -1;
    private String number;
    private int type;

    public CallLog(ContentValues cv) {
        // Absent keys leave the defaults in place: id stays -1 and type stays 0, which matches
        // none of the three type constants. A missing number is left null.
        if (cv.getAsLong(FIELD_ID) != null) id = cv.getAsLong(FIELD_ID);
        number = cv.getAsString(FIELD_NUMBER);
        if (cv.getAsInteger(FIELD_TYPE) != null) type = cv.getAsInteger(FIELD_TYPE);
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }
}
