/*
 * Turns callbacks from the SIP engine into Message objects sent through one Messenger, each
 * carrying a Bundle of keyed values. Some callbacks also write call-log or message rows through
 * DBProvider, and one sends a broadcast. The messenger and the SipService are set after
 * construction. Until setMessenger is called, every event is only logged and dropped, while
 * database writes still happen. All events leave through send; event builds its Bundle from
 * alternating key/value arguments, and insert wraps each row insertion, returning -1 on failure.
 * The service is used only by handleHeadsetButton, which answers or hangs up calls.
 */
package org.welrivel.voip;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsua_call_media_status;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;

/**
 * Receives the states of the SIP engine (registrations, calls, in-call and out-of-call requests) and
 * turns them into the messages the phone's messenger reads, call-log and message rows, broadcasts, and
 * the call's media state for the media engine.
 */
public class UAStateReceiver {

    private static final String THIS_FILE = "UAStateReceiver";

    private final Context mContext;
    private SipService sipService;
    /**
     * Volatile so that a messenger set on one thread is seen by callbacks on another; send reads
     * it once into a local before testing it.
     */
    private volatile Messenger messenger;

    public UAStateReceiver(Context context) {
        mContext = context;
    }

    public void setSipService(SipService service) {
        sipService = service;
    }

    public void setMessenger(Messenger m) {
        messenger = m;
    }

    //***** REGISTRATION

    public void onRegistrationState(long accId, int code, String reason, int expires) {
        Bundle b = new Bundle();
        b.putLong(AbtoPhone.ACCOUNT_ID, accId);
        // Integer division groups the codes, so any 2xx is success: 200 with expires 300 reports
        // registered, while 200 with expires 0 (or below) reports unregistered. A non-2xx code
        // such as 403 gives 4 and reports a failure carrying the code and reason.
        if (code / 100 == 2) {
            send(expires > 0 ? AbtoPhone.ON_REGISTERED : AbtoPhone.ON_UNREGISTERED, b);
        } else {
            b.putInt(AbtoPhone.STATUS_CODE, code);
            b.putString(AbtoPhone.STATUS_TEXT, reason);
            send(AbtoPhone.ON_REGISTRATION_FAILED, b);
        }
    }

    //***** CALLS

    public void onCallCreated(SipCallSession call) {
        Bundle b = new Bundle();
        b.putInt(AbtoPhone.CALL_ID, call.getCallId());
        send(AbtoPhone.SET_CALL_ID, b);
    }

    public void onIncomingCall(SipCallSession call) {
        // Two messages go out in this order for the same call id: SET_CALL_ID first, then INCOMING
        // with the caller and account.
        onCallCreated(call);
        Bundle b = new Bundle();
        b.putInt(AbtoPhone.CALL_ID, call.getCallId());
        b.putString(AbtoPhone.REMOTE_CONTACT, call.getRemoteContact());
        b.putLong(AbtoPhone.ACCOUNT_ID, call.getAccId());
        send(AbtoPhone.INCOMING, b);
    }

    public void onCallState(SipCallSession call, SipProfile account) {
        Bundle b = new Bundle();
        b.putInt(AbtoPhone.CALL_ID, call.getCallId());
        // Only EARLY, CONFIRMED and DISCONNECTED produce events; every other state falls to
        // default and sends nothing.
        switch (call.getCallState()) {
            case SipCallSession.InvState.EARLY:
                b.putLong(AbtoPhone.ACCOUNT_ID, call.getAccId());
                b.putInt(AbtoPhone.STATUS_CODE, call.getLastStatusCode());
                send(AbtoPhone.ON_REMOTE_ALLERTING, b);
                break;
            case SipCallSession.InvState.CONFIRMED:
                b.putString(AbtoPhone.REMOTE_CONTACT, call.getRemoteContact());
                send(AbtoPhone.CONFIRMED, b);
                // Right after CONFIRMED, the media is marked active both in the engine and to the
                // messenger, so an ON_MEDIA_STATE follows each CONFIRMED event.
                onMediaState(call.getCallId(), pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE.swigValue());
                break;
            case SipCallSession.InvState.DISCONNECTED:
                // The engine's media status is cleared directly rather than through onMediaState,
                // so a disconnect sends no media-state event.
                pjsua.call_set_media_status(call.getCallId(), pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE.swigValue());
                long callLogId = addCallLog(call, account);
                // The row id goes into the bundle as an int; a failed insert passes on -1.
                b.putInt(AbtoPhone.CALL_LOG_ID, (int) callLogId);
                b.putInt(AbtoPhone.CODE, call.getLastStatusCode());
                b.putString(AbtoPhone.STATUS_TEXT, call.getLastStatusComment());
                b.putString(AbtoPhone.REMOTE_CONTACT, call.getRemoteContact());
                send(AbtoPhone.DISCONNECTED, b);
                // The broadcast is sent only when the row was stored, and it carries the id as a
                // long.
                if (callLogId >= 0) {
                    Intent intent = new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED);
                    intent.putExtra(AbtoPhone.CALL_LOG_ID, callLogId);
                    mContext.sendBroadcast(intent);
                }
                break;
            default:
                break;
        }
    }

    private long addCallLog(SipCallSession call, SipProfile account) {
        long now = System.currentTimeMillis();
        // A call counts as answered only when it has a connect time above 0.
        boolean answered = call.getConnectStart() > 0;
        ContentValues cv = new ContentValues();
        // Without an account, the account field is stored blank.
        cv.put(CallLog.FIELD_ACCOUNT_ID, account == null ? "" : account.acc_id);
        cv.put(CallLog.FIELD_REMOTE_CONTACT, call.getRemoteContact());
        cv.put(CallLog.FIELD_NUMBER, SipUri.parseSipContact(call.getRemoteContact()).userName);
        // When the call has no start time, the row is dated at the moment of disconnect.
        cv.put(CallLog.FIELD_DATE, call.getCallStart() > 0 ? call.getCallStart() : now);
        // The duration is whole seconds from connect to now, truncated: connected 95,400 ms ago
        // gives 95. Unanswered calls get 0.
        cv.put(CallLog.FIELD_DURATION, answered ? (now - call.getConnectStart()) / 1000 : 0);
        // Outgoing calls are logged as OUTGOING whether answered or not; incoming ones are
        // INCOMING when answered and MISSED otherwise.
        cv.put(CallLog.FIELD_TYPE, !call.isIncoming() ? CallLog.OUTGOING_TYPE
                : (answered ? CallLog.INCOMING_TYPE : CallLog.MISSED_TYPE));
        cv.put(CallLog.FIELD_STATUS_CODE, call.getLastStatusCode());
        cv.put(CallLog.FIELD_STATUS_TEXT, call.getLastStatusComment());
        cv.put(CallLog.FIELD_IS_LOCAL_HANGUP, call.isLocalHangup() ? 1 : 0);
        cv.put(CallLog.FIELD_NEW, 1);
        return insert(SipManager.CALLLOG_URI, cv);
    }

    //***** MEDIA AND IN-CALL EVENTS

    /** @param state a pjsua_call_media_status value (1 active, 2 local hold, 3 remote hold), also given to the media engine */
    public void onMediaState(int callId, int state) {
        // The engine gets the state before the event is sent, and the same number travels to the
        // messenger as HOLD_STATUS.
        pjsua.call_set_media_status(callId, state);
        event(AbtoPhone.ON_MEDIA_STATE, AbtoPhone.CALL_ID, callId, AbtoPhone.HOLD_STATUS, state);
    }

    public void onTransferStatus(int callId, int code, String text) {
        event(AbtoPhone.ON_CALL_TRANSFER_STATUS, AbtoPhone.CALL_ID, callId, AbtoPhone.STATUS_CODE, code, AbtoPhone.STATUS_TEXT, text);
    }

    public void onDtmf(int callId, char digit) {
        // The digit travels as its character code in an int, for example '5' as 53 and '#' as 35,
        // because event handles only int, long and String.
        event(AbtoPhone.ON_DTMF_RECEIVED, AbtoPhone.CALL_ID, callId, AbtoPhone.DTMF_TONE, (int) digit);
    }

    public void onPlayFinished(int callId) {
        event(AbtoPhone.ON_PLAY_FINISHED, AbtoPhone.CALL_ID, callId);
    }

    public void onZrtpSas(int callId, String sas, boolean verified) {
        // The boolean is sent as 1 or 0, since event would treat any other type as a String.
        event(AbtoPhone.ON_ZRTP_SHOW_SAS, AbtoPhone.CALL_ID, callId, AbtoPhone.ZRTP_SAS, sas, AbtoPhone.ZRTP_SAS_VERIFIED, verified ? 1 : 0);
    }

    //***** MESSAGES AND PRESENCE

    /** Stores a message the account sends, queued until its answer. @return its row id, -1 if not stored */
    public long onMessageSending(SipProfile account, String to, String body) {
        // The account's own URI becomes the bracketed sender, and the recipient is bracketed the
        // same way.
        String own = SipUri.parseSipContact(account.acc_id).getUri();
        ContentValues cv = new SipMessage("<" + own + ">", "<" + to + ">", to, body, "text/plain",
                System.currentTimeMillis(), SipMessage.MESSAGE_TYPE_QUEUED, account.acc_id).getContentValues();
        // A message the user sends is stored already read.
        cv.put(SipMessage.FIELD_READ, 1);
        return insert(SipMessage.MESSAGE_URI, cv);
    }

    /** The answer to a sent message: the row becomes sent or failed, with the SIP status. */
    public void onPagerStatus(long messageId, int code) {
        ContentValues cv = new ContentValues();
        // 2xx marks the row sent and anything else failed, with the full code kept: 202 gives sent
        // with 202, and 408 gives failed with 408.
        cv.put(SipMessage.FIELD_TYPE, code / 100 == 2 ? SipMessage.MESSAGE_TYPE_SENT : SipMessage.MESSAGE_TYPE_FAILED);
        cv.put(SipMessage.FIELD_STATUS, code);
        // This update does not go through insert's try block, so a RuntimeException here reaches
        // the caller and no event is sent.
        DBProvider.getProvider(mContext).update(ContentUris.withAppendedId(SipMessage.MESSAGE_URI, messageId), cv, null, null);
        event(AbtoPhone.ON_PAGER_STATUS, AbtoPhone.MESSAGE, messageId);
    }

    /** A message received by the account: stored unread, then told to the phone. */
    public void onPager(SipProfile account, String from, String fullFrom, String body, String mimeType) {
        String own = SipUri.parseSipContact(account.acc_id).getUri();
        // The inbox row is stored unread by default, and the insert's result is ignored, so the
        // event below is sent even when storage fails.
        insert(SipMessage.MESSAGE_URI, new SipMessage(from, "<" + own + ">", own, body, mimeType,
                System.currentTimeMillis(), SipMessage.MESSAGE_TYPE_INBOX, fullFrom).getContentValues());
        // ACCOUNT_ID here carries the account's bracketed address as a String, not the numeric id
        // used by the registration events.
        event(AbtoPhone.ON_PAGER, AbtoPhone.MESSAGE, body, AbtoPhone.REMOTE_CONTACT, fullFrom, AbtoPhone.ACCOUNT_ID, "<" + own + ">");
    }

    public void onMwi(long accId, String mimeType, String body) {
        // The long account id is narrowed to an int here, unlike onRegistrationState, which puts a
        // long.
        event(AbtoPhone.ON_MWI_INFO, AbtoPhone.ACCOUNT_ID, (int) accId, AbtoPhone.MIME, mimeType, AbtoPhone.MESSAGE, body);
    }

    /** @param status a SipManager.PresenceStatus ordinal; text the PIDF document, or the failure's reason */
    public void onBuddyState(String uri, int status, String text) {
        event(AbtoPhone.ON_BUDDY_STATE, AbtoPhone.REMOTE_CONTACT, uri, AbtoPhone.STATUS_CODE, status, AbtoPhone.STATUS_TEXT, text);
    }

    private long insert(Uri table, ContentValues cv) {
        try {
            // The SipManager authority is initialised with the application context before every
            // insert.
            SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
            Uri uri = DBProvider.getProvider(mContext).insert(table, cv);
            // A null Uri and any RuntimeException both give -1, the value onCallState tests
            // against before broadcasting.
            return uri == null ? -1 : ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            Log.e(THIS_FILE, "Cannot store into " + table, e);
            return -1;
        }
    }

    /** Sends an event whose data are the key/value pairs given (int, long, String). */
    private void event(int what, Object... keyValues) {
        Bundle b = new Bundle();
        // Arguments come in pairs, a key at each even index and its value at the next, so an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Integer) {
                b.putInt((String) keyValues[i], (Integer) v);
            } else if (v instanceof Long) {
                b.putLong((String) keyValues[i], (Long) v);
            } else {
                // Any value that is neither Integer nor Long is cast to String, so callers convert
                // booleans and chars first; a null value is stored as a null string.
                b.putString((String) keyValues[i], (String) v);
            }
        }
        send(what, b);
    }

    //***** HEADSET

    /**
     * Headset hook: answers a ringing incoming call, else hangs up the call in progress.
     * @return true when a call was answered or hung up
     */
    public boolean handleHeadsetButton() {
        // Returns false when no service was set or it is not yet created.
        if (sipService == null || !sipService.isCreated()) return false;
        SipCallSession[] calls = sipService.getCalls();
        // First pass: answers with 200 the first incoming call still ringing (INCOMING or EARLY)
        // and stops there.
        for (SipCallSession call : calls) {
            if (call.isIncoming() && (call.getCallState() == SipCallSession.InvState.INCOMING
                    || call.getCallState() == SipCallSession.InvState.EARLY)) {
                sipService.answer(call.getCallId(), 200, false);
                return true;
            }
        }
        // The second pass runs only when nothing rang. It hangs up, with code 0, the first call
        // not yet ended. With one ringing incoming call and one active call, a press answers the
        // ringing one.
        for (SipCallSession call : calls) {
            if (!call.isAfterEnded()) {
                sipService.hangup(call.getCallId(), 0);
                return true;
            }
        }
        return false;
    }

    private void send(int what, Bundle data) {
        // Reading the field once keeps the null check and the send on the same messenger.
        Messenger m = messenger;
        if (m == null) {
            Log.w(THIS_FILE, "No messenger for event " + what);
            return;
        }
        // Message.obtain takes a message from the platform's pool instead of allocating one.
        Message msg = Message.obtain();
        msg.what = what;
        msg.setData(data);
        try {
            m.send(msg);
        } catch (RemoteException e) {
            Log.w(THIS_FILE, "Cannot send event " + what, e);
        }
    }
}
