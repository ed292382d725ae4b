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

    private long id = -1;
    private String accountId;
    private String remoteContact;
    private String number;
    private long date;
    private long duration;
    private int type;
    private int statusCode;
    private String statusText;
    private boolean localHangup;
    private boolean isNew;

    public CallLog(ContentValues cv) {
        if (cv.getAsLong(FIELD_ID) != null) id = cv.getAsLong(FIELD_ID);
        accountId = cv.getAsString(FIELD_ACCOUNT_ID);
        remoteContact = cv.getAsString(FIELD_REMOTE_CONTACT);
        number = cv.getAsString(FIELD_NUMBER);
        if (cv.getAsLong(FIELD_DATE) != null) date = cv.getAsLong(FIELD_DATE);
        if (cv.getAsLong(FIELD_DURATION) != null) duration = cv.getAsLong(FIELD_DURATION);
        if (cv.getAsInteger(FIELD_TYPE) != null) type = cv.getAsInteger(FIELD_TYPE);
        if (cv.getAsInteger(FIELD_STATUS_CODE) != null) statusCode = cv.getAsInteger(FIELD_STATUS_CODE);
        statusText = cv.getAsString(FIELD_STATUS_TEXT);
        localHangup = cv.getAsInteger(FIELD_IS_LOCAL_HANGUP) != null && cv.getAsInteger(FIELD_IS_LOCAL_HANGUP) != 0;
        isNew = cv.getAsInteger(FIELD_NEW) != null && cv.getAsInteger(FIELD_NEW) != 0;
    }

    public long getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public String getNumber() {
        return number;
    }

    /** @return start of the call, milliseconds since the epoch */
    public long getDate() {
        return date;
    }

    /** @return talk time in seconds, 0 when the call was not answered */
    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isLocalHangup() {
        return localHangup;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public String toString() {
        return "CallLog{" + id + ", " + remoteContact + ", type=" + type + ", duration=" + duration
                + ", status=" + statusCode + "}";
    }
}
