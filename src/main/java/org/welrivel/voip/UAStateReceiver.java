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
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;

/**
 * Receives the states of the SIP engine (registrations, calls) and turns them into the messages the
 * phone's messenger reads, call-log rows and broadcasts.
 */
public class UAStateReceiver {

    private static final String THIS_FILE = "UAStateReceiver";

    private final Context mContext;
    private SipService sipService;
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
        switch (call.getCallState()) {
            case SipCallSession.InvState.EARLY:
                b.putLong(AbtoPhone.ACCOUNT_ID, call.getAccId());
                b.putInt(AbtoPhone.STATUS_CODE, call.getLastStatusCode());
                send(AbtoPhone.ON_REMOTE_ALLERTING, b);
                break;
            case SipCallSession.InvState.CONFIRMED:
                b.putString(AbtoPhone.REMOTE_CONTACT, call.getRemoteContact());
                send(AbtoPhone.CONFIRMED, b);
                break;
            case SipCallSession.InvState.DISCONNECTED:
                long callLogId = addCallLog(call, account);
                b.putInt(AbtoPhone.CALL_LOG_ID, (int) callLogId);
                b.putInt(AbtoPhone.CODE, call.getLastStatusCode());
                b.putString(AbtoPhone.STATUS_TEXT, call.getLastStatusComment());
                b.putString(AbtoPhone.REMOTE_CONTACT, call.getRemoteContact());
                send(AbtoPhone.DISCONNECTED, b);
                if (callLogId >= 0) {
                    Intent intent = new Intent(SipManager.ACTION_CALL_LOG_ADDED);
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
        boolean answered = call.getConnectStart() > 0;
        ContentValues cv = new ContentValues();
        cv.put(CallLog.FIELD_ACCOUNT_ID, account == null ? "" : account.acc_id);
        cv.put(CallLog.FIELD_REMOTE_CONTACT, call.getRemoteContact());
        cv.put(CallLog.FIELD_NUMBER, SipUri.parseSipContact(call.getRemoteContact()).userName);
        cv.put(CallLog.FIELD_DATE, call.getCallStart() > 0 ? call.getCallStart() : now);
        cv.put(CallLog.FIELD_DURATION, answered ? (now - call.getConnectStart()) / 1000 : 0);
        cv.put(CallLog.FIELD_TYPE, !call.isIncoming() ? CallLog.OUTGOING_TYPE
                : (answered ? CallLog.INCOMING_TYPE : CallLog.MISSED_TYPE));
        cv.put(CallLog.FIELD_STATUS_CODE, call.getLastStatusCode());
        cv.put(CallLog.FIELD_STATUS_TEXT, call.getLastStatusComment());
        cv.put(CallLog.FIELD_IS_LOCAL_HANGUP, call.isLocalHangup() ? 1 : 0);
        cv.put(CallLog.FIELD_NEW, 1);
        try {
            SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
            Uri uri = DBProvider.getProvider(mContext).insert(SipManager.CALLLOG_URI, cv);
            return uri == null ? -1 : ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            Log.e(THIS_FILE, "Cannot add call log", e);
            return -1;
        }
    }

    //***** HEADSET

    /**
     * Headset hook: answers a ringing incoming call, else hangs up the call in progress.
     * @return true when a call was answered or hung up
     */
    public boolean handleHeadsetButton() {
        if (sipService == null || !sipService.isCreated()) return false;
        SipCallSession[] calls = sipService.getCalls();
        for (SipCallSession call : calls) {
            if (call.isIncoming() && (call.getCallState() == SipCallSession.InvState.INCOMING
                    || call.getCallState() == SipCallSession.InvState.EARLY)) {
                sipService.answer(call.getCallId(), 200, false);
                return true;
            }
        }
        for (SipCallSession call : calls) {
            if (!call.isAfterEnded()) {
                sipService.hangup(call.getCallId(), 0);
                return true;
            }
        }
        return false;
    }

    private void send(int what, Bundle data) {
        Messenger m = messenger;
        if (m == null) {
            Log.w(THIS_FILE, "No messenger for event " + what);
            return;
        }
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
