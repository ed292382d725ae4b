/*
 * Gives an app one object for SIP calls, text messages, presence and video. Public methods forward
 * commands over the ISipService binder. Events from the service come back as Messages to
 * mMessenger, and mHandler passes each one to whichever listener is set. The service is reached
 * through mConnection after initialize() starts and binds it; until onServiceConnected runs,
 * mService is null and many commands return without doing anything. Call commands act on callId,
 * which changes only on SET_CALL_ID and DISCONNECTED events, while call logs, messages and
 * accounts are read and written mostly through the application's content provider. Usual order:
 * init(), set listeners, initialize(), register(), and destroy() at the end.
 */
package org.welrivel.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsua_call_vid_strm_op;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.voip.SipService;
import org.webrtc.videoengine.ViERenderer;

/**
 * Main ABTO SDK class which is a proxy for PJSIP and WebRTC native interfaces
 */
public class AbtoPhone {

    /**
     * Log tag shared by the outer class and its nested executor and receivers.
     */
    private final static String THIS_FILE = "AbtoPhone";
    private static final boolean debug = false;

    /**
     * Bundle keys for the data carried by each event Message; mHandler reads values only under
     * these exact strings, so any sender has to use the same keys and value types (for example a
     * long under ACCOUNT_ID for registration events, but a String under ACCOUNT_ID for ON_PAGER).
     */
    public static final String MESSAGE = "message", REMOTE_CONTACT = "remote_contact", MIME = "mime";
    public static final String CALL_ID = "call_id", CALL_LOG_ID = "call_log_id", DTMF_TONE = "tone_digit", STATUS_TEXT = "status_text",
                        HOLD_STATUS = "is_held", IS_SECURE = "is_secure";
    /**
     * NETWORK_TYPE and NETWORK_CONNECTED are read by the ON_NETWORK_EVENT case, STATUS_CODE by
     * registration, alerting, presence and transfer events, and CODE by call errors and
     * disconnects.
     */
    public static final String ACCOUNT_ID = "acc_id", EXPIRES = "status_text", STATUS_CODE = "status_code", CODE = "code", NETWORK_TYPE = "network_type", NETWORK_CONNECTED = "is_connected";
    /**
     * ZRTP keys are read by the three ZRTP cases of mHandler; ZRTP_SAS_VERIFIED holds an int,
     * where any nonzero value means verified.
     */
    public static final String ZRTP_SAS = "zrtp_sas", ZRTP_SAS_VERIFIED = "zrtp_sasi_verified", ZRTP_ERROR_CODE = "zrtp_error_code", ZRTP_ERROR_SUBCODE = "zrtp_error_subcode";
    public static final String ZRTP_SECURE_STATE = "zrtp_secure_state";

    /**
     * Message.what codes dispatched by the switch in mHandler; INCOMING, CONFIRMED and
     * DISCONNECTED double as call event codes, so the numbering has to stay distinct from the ON_*
     * values.
     */
    public static final int CONFIRMED = 1;
    public static final int DISCONNECTED = 2;
    public static final int INCOMING = 0;
    /**
     * Sentinel for "no tracked call"; every call command compares getActiveCallId() against it
     * before reaching the service.
     */
    public static final int INVALID_CALL_ID = -1;

    public static final int ON_INITIALIZE = 8;
    public static final int ON_SIP_RESTARTED = 9;
    public static final int ON_NETWORK_EVENT = 10;
    public static final int ON_MEDIA_STATE = 3;
    public static final int ON_REGISTERED = 4;
    public static final int ON_UNREGISTERED = 5;
    public static final int ON_REGISTRATION_FAILED = 6;
    public static final int ON_PLAY_FINISHED = 11;
    public static final int ON_REMOTE_ALLERTING = 12;
    public static final int ON_CALL_ERROR = 13;
    public static final int ON_DTMF_RECEIVED = 14;
    /**
     * SET_CALL_ID carries no listener callback; it only updates the tracked callId used by every
     * call command.
     */
    public static final int SET_CALL_ID = 15;
    public static final int ON_PAGER = 7;
    public static final int ON_BUDDY_STATE = 16;
    public static final int ON_PAGER_STATUS = 17;
    public static final int ON_CALL_TRANSFER_STATUS = 18;
    public static final int ON_ZRTP_SHOW_SAS = 19;
    public static final int ON_MWI_INFO = 20;
    public static final int ON_ZRTP_ERROR = 21;
    public static final int ON_ZRTP_SECURE_STATE = 22;
    //broadcasts
    public static final String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";
    /**
     * Broadcast that CallLogReceiver listens for; the intent carries the new log row id under
     * CALL_LOG_ID.
     */
    public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";
    public static final String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";

    public static final String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";

    /**
     * One HandlerThread per process, started lazily by createLooper and shared by every
     * AbtoPhoneExecutor.
     */
    private static HandlerThread executorThread;
    /**
     * Static, so each new instance overwrites it; getContext() returns the context of the most
     * recently constructed AbtoPhone.
     */
    private static Context mContext;

    /**
     * Binder proxy to the SIP service; set in onServiceConnected and cleared in
     * onServiceDisconnected, and checked for null before most remote calls.
     */
    private ISipService mService = null;

    private OnInitializeListener mInitializeListener = null;
    private OnIncomingCallListener mIncomingCallListener = null;
    private OnCallConnectedListener mCallConnectedListener = null;
    private OnCallDisconnectedListener mCallDisconnectedListener = null;
    private OnCallHeldListener mOnCallHeldListener=null;
    private OnRegistrationListener mRegistrationListener = null;
    private OnTextMessageListener mInMessageListener = null;
    private OnTextMessageStatusListener mTextMessageStatusListener = null;
    private OnNetworkEventListener mNetworkEventListener = null;
    private OnPlayFinishedListener mPlayFinishedListener = null;
    private OnRemoteAlertingListener mRemoteAlertingListener = null;
    private OnCallErrorListener mCallErrorListener = null;
    private OnToneReceivedListener mToneReceivedListener = null;
    private OnCallLogAddedListener mCallLogAddedListener = null;
    private OnPresenceListener mPresenceListener = null;
    private OnCallTransferListener mCallTransferListener = null;
    private OnZRTPEventHandler mZrtpEventHandler = null;
    private OnMwiEventListener mMwiEventListener = null;

    /**
     * Configuration wrapper created in the constructor; destroy() calls its onDestroy.
     */
    private AbtoPhoneCfg mCfg = null;
    /**
     * Created on first getExecutor() call.
     */
    private AbtoPhoneExecutor mExecutor;

    /**
     * isLocalHold mirrors the latest media state (true only for LOCAL_HOLD); isHold tracks any
     * hold so a later non-hold state produces one unhold callback.
     */
    private boolean isLocalHold = false;
    private boolean isHold = false;
    /**
     * Guards startRecording/stopRecording so only one recording runs through this object at a
     * time.
     */
    private boolean isRecording = false;
    /**
     * Set by hangUp; the DISCONNECTED handler reads it to mark the call log row as locally hung
     * up, then resets it.
     */
    private boolean isLocalHangUp = false;

    /**
     * Result of bindService in initialize(); destroy() unbinds only when it is true.
     */
    private boolean mBound = false;

    /**
     * Call id the client acts on; written only by the SET_CALL_ID event and reset to
     * INVALID_CALL_ID by the DISCONNECTED event for the same id.
     */
    private int callId = AbtoPhone.INVALID_CALL_ID;
    private boolean isVideoMute = false;
    /**
     * Set after addAllAccounts or removeAllAccounts is sent and cleared by any registration
     * outcome event, so a second request is ignored until the service answers the first.
     */
    private boolean registrationSent = false;

    /**
     * Per call id hold toggle used by holdRetriveCall; a missing entry reads as false, so a call's
     * first toggle puts it on hold. Entries are removed when the tracked call disconnects.
     */
    private SparseBooleanArray callHoldStatus = new SparseBooleanArray();


    /**
     * Views created by setVideoWindows and re-added by refreshVideoView; the parents record the
     * containers the app passed in.
     */
    private SurfaceView capturer, renderer;
    private ViewGroup capturerParent, rendererParent;

    /**
     * Private; instances come only from init(), which also registers the broadcast receivers.
     */
    private AbtoPhone(Context context) {
        mContext = context;
        mCfg = new AbtoPhoneCfg(context);
    }

    /**
     * Handler bound to the shared executorThread looper that runs posted Runnables one at a time
     * in order, off the caller's thread.
     */
    public static class AbtoPhoneExecutor extends Handler {

        AbtoPhoneExecutor() {
            super(createLooper());
        }

        /**
         * Catching Throwable keeps one failing task from ending the looper thread, so later tasks
         * still run.
         */
        private void executeInternal(final Runnable r) {
            try {
                r.run();
            } catch (Throwable t) {
                Log.e(THIS_FILE, "run task: " + r, t);
            }
        }

        public void execute(Runnable r) {
            // The what value is ignored; handleMessage looks only at obj, so any Runnable put
            // there is run.
            Message.obtain(this, 0 /* don't care */, r).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages whose obj is not a Runnable are only logged and dropped.
            if (msg.obj instanceof Runnable) {
                executeInternal((Runnable) msg.obj);
            }
            else {
                Log.w(THIS_FILE, "can't handle msg: " + msg);
            }
        }
    }
    /**
     * Service connection to get service interface
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Runs on each (re)connection: wraps the binder, re-sends mMessenger so events reach this
        // object, and on the first connection only, if the service reports it is already created,
        // posts a synthetic ON_INITIALIZE SUCCESS to its own handler so the listener still fires
        // when the service was started earlier.
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            // Computed before mService is assigned; after a disconnect mService is null again, so
            // a reconnection also counts as first.
            boolean first = (mService==null);
            mService = ISipService.Stub.asInterface(service);
            setServiceMessenger();
            if (first) {
                try {
                    if (mService.isCreated()) {
                        Bundle b = new Bundle();
                        b.putInt(OnInitializeListener.INITIALSZE_STATE, OnInitializeListener.InitializeState.SUCCESS.getValue());
                        b.putString(MESSAGE, "Initialization success");
                        Message msg = Message.obtain();
                        msg.what = ON_INITIALIZE;
                        msg.getData().putAll(b);

                        try {
                            // Message.obtain(msg) sends a copy through the local messenger, so
                            // mHandler handles it later on its own thread rather than inside this
                            // callback.
                            mMessenger.send(Message.obtain(msg));
                        } catch (RemoteException e) {
                            Log.w(getClass().getName(), "Exception sending message", e);
                        } catch (RuntimeException e) {
                            Log.w(getClass().getName(), "Exception Message.obtain", e);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            Log.d(THIS_FILE, "service connected");
        }

        // Only the proxy is cleared; mBound stays as it was, so destroy() still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.d(THIS_FILE, "service disconnected");
        }

    };

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs AbtoPhone; init() therefore needs a thread with a looper, and every listener
     * callback runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_INITIALIZE: {
                    Log.d(THIS_FILE, "ON_INITIALIZE");
                    // The int in the Bundle is mapped back to an InitializeState; if the result is
                    // null, or no listener is set, the event is only logged.
                    OnInitializeListener.InitializeState initState = OnInitializeListener.InitializeState.valueOf(msg.getData().getInt(OnInitializeListener.INITIALSZE_STATE));
                    Log.d(THIS_FILE, "ON_INITIALIZE checks ["+(mInitializeListener != null ? "yes" : "no")+"]-["+(initState != null ? "yes" : "no")+"]");
                    if(mInitializeListener != null && initState != null){
                        String message = msg.getData().getString(MESSAGE);
                        mInitializeListener.onInitializeState(initState, message);
                    }
                    break;
                    }
                case ON_NETWORK_EVENT:
                    // Each case below reads its fields only when its listener is set, so events
                    // with no listener are dropped without parsing.
                    if(mNetworkEventListener != null) {
                        String networkType = msg.getData().getString(NETWORK_TYPE);
                        boolean networkConnected = msg.getData().getBoolean(NETWORK_CONNECTED);
                        mNetworkEventListener.onNetworkStateChanged(networkConnected, networkType);
                    }
                    break;
                case ON_PLAY_FINISHED:
                    if(mPlayFinishedListener != null){
                        mPlayFinishedListener.onPlayFinished();
                    }
                    break;
                case ON_REMOTE_ALLERTING:
                    if(mRemoteAlertingListener != null){
                        long accountId = msg.getData().getLong(ACCOUNT_ID);
                        int accountStatus = msg.getData().getInt(STATUS_CODE);
                        // An event without a real account id is reported against the first account
                        // in the provider, as returned by getCurrentAccountId().
                        if(accountId == SipProfile.INVALID_ID){
                            accountId = getCurrentAccountId();
                        }
                        mRemoteAlertingListener.onRemoteAlerting(accountId, accountStatus);
                    }
                    break;
                case ON_DTMF_RECEIVED:
                    if (mToneReceivedListener != null) {
                        int tone = msg.getData().getInt(DTMF_TONE);
                        // The tone arrives as an int and is handed to the listener as a char cast
                        // of that value.
                        mToneReceivedListener.onToneReceived((char)tone);
                    }
                    break;
                case ON_CALL_ERROR:
                    if(mCallErrorListener != null){
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        String errorMessage = msg.getData().getString(MESSAGE);
                        int errorCode = msg.getData().getInt(CODE);
                        mCallErrorListener.onCallError(remoteContact, errorCode, errorMessage);
                    }
                    break;
                case ON_MEDIA_STATE:
                    int isHeld = msg.getData().getInt(HOLD_STATUS);
                    // Recomputed on every media event, so it becomes false as soon as a state
                    // other than LOCAL_HOLD arrives.
                    isLocalHold = (isHeld == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue());

                    Log.d(THIS_FILE, "Media State: " + OnCallHeldListener.HoldState.getByValue(isHeld).toString());

                    // When a local capturer view is attached, both surfaces are handed to the
                    // service again after each media change.
                    if (capturer != null && capturerParent != null) {
                        refreshVideoView();
                    }

                    // Local or remote hold sets isHold and reports the state; the break skips the
                    // unhold branch below.
                    if(isHeld == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue() || isHeld == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue()){
                        isHold = true;
                        if(mOnCallHeldListener != null){
                            mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(isHeld));
                        }
                        break;
                    }

                    // A non-hold state reports an unhold only if a hold was seen before, so
                    // repeated active media states after one resume produce a single callback.
                    if(isHold){
                        Log.d(THIS_FILE, "unhold");
                        isHold = false;
                        if(mOnCallHeldListener != null){
                            mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(isHeld));
                        }
                    }
                    break;
                case ON_CALL_TRANSFER_STATUS:
                    if(mCallTransferListener != null){
                        int transferCallId = msg.getData().getInt(CALL_ID);
                        int callTransferStatusCode = msg.getData().getInt(STATUS_CODE);
                        String callTransferStatusText = msg.getData().getString(STATUS_TEXT);
                        mCallTransferListener.onCallTransferState(transferCallId, callTransferStatusCode, callTransferStatusText);
                    }
                    break;
                case ON_ZRTP_SHOW_SAS:
                    if(mZrtpEventHandler != null){
                        int zrtpCallId = msg.getData().getInt(CALL_ID);
                        String sas = msg.getData().getString(ZRTP_SAS);
                        int verified = msg.getData().getInt(ZRTP_SAS_VERIFIED);
                        // Only zero counts as unverified; any other int is passed on as true.
                        boolean sasVerified = verified != 0;
                        mZrtpEventHandler.onZrtpSas(zrtpCallId, sas, sasVerified);
                    }
                    break;
                case ON_MWI_INFO:
                    if(mMwiEventListener != null){
                        int accountId = msg.getData().getInt(ACCOUNT_ID);
                        String externalBody = msg.getData().getString(MESSAGE);
                        String mimeType = msg.getData().getString(MIME);
                        mMwiEventListener.onMwiInfo(accountId,mimeType,externalBody);
                    }
                    break;
                case ON_ZRTP_ERROR:
                    if(mZrtpEventHandler != null){
                        int zrtpCallId = msg.getData().getInt(CALL_ID);
                        int errorCode = msg.getData().getInt(ZRTP_ERROR_CODE);
                        int errorSubcode = msg.getData().getInt(ZRTP_ERROR_SUBCODE);
                        mZrtpEventHandler.onZrtpError(zrtpCallId, errorCode, errorSubcode);
                    }
                    break;
                case ON_ZRTP_SECURE_STATE:
                    if(mZrtpEventHandler != null){
                        int zrtpCallId = msg.getData().getInt(CALL_ID);
                        boolean isSecure = msg.getData().getBoolean(ZRTP_SECURE_STATE);
                        mZrtpEventHandler.onZrtpSecureState(zrtpCallId, isSecure);
                    }
                    break;
                case SET_CALL_ID:
                    // try to extract call id from bundle
                    callId = msg.getData().getInt(CALL_ID, INVALID_CALL_ID);
                    Log.d(THIS_FILE, "call Id = " + callId);
                    break;
                case ON_BUDDY_STATE:
                    if(mPresenceListener != null){
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        int presenceStatus = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);
                        // The status code is used as an index into PresenceStatus.values(), the
                        // same ordinal encoding that setPresence sends.
                        mPresenceListener.onPresenceChanged(remoteContact, SipManager.PresenceStatus.values()[presenceStatus], statusText);

                    }
                    break;
                case ON_PAGER_STATUS:
                    if(mTextMessageStatusListener != null){
                        // The message id is stored as a long under the MESSAGE key; -1 means no id
                        // and skips the lookup. getMessage may still return null, which is passed
                        // to the listener.
                        long messageId = msg.getData().getLong(MESSAGE);
                        if(messageId != -1){
                            mTextMessageStatusListener.onTextMessageStatus(getMessage(messageId));
                        }
                    }
                    break;
                case ON_REGISTERED:
                    // Every registration outcome clears registrationSent so register() or
                    // unregister() can send again.
                    registrationSent = false;
                    long registeredAccountId = msg.getData().getLong(ACCOUNT_ID);
                    // The local account row is marked active to match the service state, before
                    // the listener is told.
                    SipProfile accountRegistered = getConfig().getAccount(registeredAccountId);
                    if(accountRegistered != null){
                        accountRegistered.active = true;
                        getConfig().updateAccount(accountRegistered);
                    }
                    if(mRegistrationListener != null){
                        mRegistrationListener.onRegistered(registeredAccountId);

                    }
                    break;
                case ON_UNREGISTERED:
                    registrationSent = false;
                    long unregisteredAccountId = msg.getData().getLong(ACCOUNT_ID);
                    SipProfile accountUnregistered = getConfig().getAccount(unregisteredAccountId);
                    if(accountUnregistered != null){
                        accountUnregistered.active = false;
                        getConfig().updateAccount(accountUnregistered);
                    }
                    if(mRegistrationListener != null){
                        mRegistrationListener.onUnRegistered(unregisteredAccountId);

                    }
                    break;
                case ON_REGISTRATION_FAILED:
                    registrationSent = false;
                    // Failure leaves the stored account's active flag unchanged.
                    long failedAccountId = msg.getData().getLong(ACCOUNT_ID);

                    if(mRegistrationListener != null){
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);
                        mRegistrationListener.onRegistrationFailed(failedAccountId, statusCode, statusText);
                    }
                    break;
                case ON_PAGER:
                    if (mInMessageListener != null) {

                        String body = msg.getData().getString(MESSAGE);

                        String fromContact = msg.getData().getString(REMOTE_CONTACT);
                        // The receiving account is read as a String from the ACCOUNT_ID key here,
                        // unlike the long used by registration events.
                        String toContact = msg.getData().getString(AbtoPhone.ACCOUNT_ID);

                        mInMessageListener.onTextMessageReceived(body, fromContact, toContact);
                    }
                    break;
                case INCOMING:
                    Log.d(THIS_FILE, "Incoming Call");

                    if(mIncomingCallListener!=null){
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        // Incoming call events do not change callId; the id arrives separately
                        // through SET_CALL_ID.
                        long accountId = msg.getData().getLong(AbtoPhone.ACCOUNT_ID);

                        Log.d(THIS_FILE, "Incoming Call notify sent");
                        mIncomingCallListener.OnIncomingCall(remoteContact, accountId);
                    }

                    break;
                case DISCONNECTED:
                    
                    // These fields are read before the listener check because the tracked-call
                    // cleanup below needs them even when no listener is set.
                    int disconnectCallLogId = msg.getData().getInt(CALL_LOG_ID);
                    int disconnectCallId = msg.getData().getInt(CALL_ID);
                    int statusCode = msg.getData().getInt(CODE);
                    
                    if(mCallDisconnectedListener!=null){
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallDisconnectedListener.onCallDisconnected(remoteContact, disconnectCallId, statusCode);
                    }

                    // Detaches both video views for any disconnect; setVideoWindows returns at
                    // once when video calls are disabled.
                    setVideoWindows(null, null);

                    Log.d(THIS_FILE, "callId = " + callId);
                    Log.d(THIS_FILE, "disconnectCallId = " + disconnectCallId);

                    // Cleanup runs only when the ended call is the one being tracked; a second
                    // call ending leaves the state of the tracked call untouched.
                    if(callId == disconnectCallId) {
                        // A locally ended call has its call log row updated with the local-hangup
                        // flag, matched by the CALL_LOG_ID from the event.
                        if (isLocalHangUp){
                            ContentValues cv = new ContentValues();
                            cv.put(CallLog.FIELD_IS_LOCAL_HANGUP, isLocalHangUp ? 1 : 0);

                            // The authority is initialized before the provider is used; the
                            // application context has to implement AbtoApplicationInterface or the
                            // cast below throws.
                            SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
                            AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
                            appInterface.getContentProvider().update(SipManager.CALLLOG_URI, cv, "_id=?", new String[]{"" + disconnectCallLogId});
                            isLocalHangUp = false;
                        }

                        // The call's hold toggle and both hold flags are cleared before callId is
                        // reset, because the delete uses the old callId.
                        callHoldStatus.delete(callId);
                        Log.d(THIS_FILE, "hold receted");
                        isLocalHold = false;
                        isHold = false;
                        
                        callId = AbtoPhone.INVALID_CALL_ID;
                    }

                    break;
                case CONFIRMED:
                    Log.d(THIS_FILE, "Call connected");

                    if(mCallConnectedListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallConnectedListener.onCallConnected(remoteContact);
                        Log.d(THIS_FILE, "Call connected listener sent");
                    }

                    break;
                default:
                    Log.w(THIS_FILE, "Unknown event type");
                    break;
            }
        }
    };

    /**
     * Passed to the service in setServiceMessenger and also used by onServiceConnected to post to
     * this object's own handler.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    private Handler demoTask = new Handler();
    /**
     * Runnable that ends the active call through hangUp, logging a RemoteException.
     */
    private Runnable demoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                hangUp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Static, so it returns the context given to the most recent init() call, or null before any.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Factory: builds an instance and registers a call-log receiver and a shutdown receiver on the
     * given context. Each call registers new receivers, and must run on a thread with a looper
     * because the handlers are built in field initializers.
     */
    public static AbtoPhone init(Context ctx) {
        Log.init(ctx);//initializing library cover class
        AbtoPhone instance = new AbtoPhone(ctx);

        CallLogReceiver callLogReceiver = new CallLogReceiver(instance);
        IntentFilter callLogFilter = new IntentFilter(AbtoPhone.ACTION_CALL_LOG_ADDED);
        // Uses the static mContext the constructor just set, which is the same ctx.
        mContext.registerReceiver(callLogReceiver, callLogFilter);

        IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        // Both the standard shutdown action and the quickboot power-off action are sent to the
        // same ShutdownReceiver.
        shutdownFilter.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF);

        ShutdownReceiver shutdownReceiver = new ShutdownReceiver(instance);
        mContext.registerReceiver(shutdownReceiver, shutdownFilter);

        return instance;
    }

    /**
     * True only when the service is bound and reports itself created; a RemoteException is logged
     * and counts as not created.
     */
    private boolean isCreated() {
    	try {
             Log.d(THIS_FILE, "Service " + (mService != null ? "not" : "is") + " null");
    		return mService != null && mService.isCreated(); 
    	} catch (RemoteException e) {
			e.printStackTrace();
            return false;
    	}
    }

    /**
     * Online means the mobile network or Wi-Fi reports CONNECTED, checked in that order; a missing
     * network type or any exception counts as offline.
     */
    private boolean isNetworkOnline() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands mMessenger to the service inside an Intent extra so the service can post events back
     * to mHandler; does nothing while unbound, and a RemoteException is only logged.
     */
    private void setServiceMessenger() {
        if(mService != null) {
            Intent messengerIntent = new Intent("org.welrivel.action.SET_MESSENGER");
            messengerIntent.putExtra(ABTOSipService.EXTRA_MESSENGER, mMessenger);
            try {
                mService.addMessenger(messengerIntent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds without calling startService, passing whether to start the SIP stack and whether the
     * service should be sticky as extras.
     */
    private void bindToService(boolean startSipStack, boolean serviceStartSticky) {
    	Intent sipIntent = new Intent(mContext, ABTOSipService.class);
    	sipIntent.putExtra(ABTOSipService.EXTRA_START_SIP, startSipStack);
        sipIntent.putExtra(ABTOSipService.EXTRA_START_STICKY, serviceStartSticky);
    	
        sipIntent.setAction("org.welrivel.service.ABTOSipService");
        mContext.bindService(sipIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The thread is created and started only on first use; HandlerThread.getLooper() waits until
     * the thread's looper exists.
     */
    private static Looper createLooper() {
        if (executorThread == null) {
            Log.d(THIS_FILE, "Creating new handler thread");
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
        }
        return executorThread.getLooper();
    }

    //**********************************************************************************************


    public void initialize() {
        // Same as initialize(false), a non-sticky service start.
        initialize(false);
    }

    /**
     * If a service is already bound, its SIP stack is restarted first; then the service is
     * stopped, started and bound with EXTRA_START_SIP set, and the quit flag is cleared. Results
     * arrive later through onServiceConnected and the ON_INITIALIZE event.
     */
    public void initialize(boolean serviceStartSticky) {
        Log.d(THIS_FILE, "Start init");

        if (mService != null || mConnection == null)
            restartSip();

        Intent service = new Intent(mContext, ABTOSipService.class);
        service.putExtra(ABTOSipService.EXTRA_START_SIP, true);
        service.putExtra(ABTOSipService.EXTRA_START_STICKY, serviceStartSticky);
        service.setAction("org.welrivel.service.ABTOSipService");
        // Stop comes before start so the service is started again with the new extras rather than
        // kept as it was.
        mContext.stopService(service);
        mContext.startService(service);

        // mBound keeps the bind result so destroy() unbinds only a connection that was made.
        mBound = mContext.bindService(service, mConnection, Context.BIND_AUTO_CREATE);

        PreferencesWrapper prefs = new PreferencesWrapper(mContext);
        // Cleared here and set by ShutdownReceiver, so the flag records whether the last run ended
        // through a device shutdown.
        prefs.setPreferenceBooleanValue(PreferencesWrapper.HAS_BEEN_QUIT, false);

    }

    /**
     * Delegates to isCreated(), so it is false until the service is bound and reports creation.
     */
    public boolean isActive() {
        return isCreated();
    }

    /**
     * Restart the SIP stack through the service: calls are ended, registered accounts register again
     */
    public void restartSip() {
        // Without a bound service there is nothing to restart.
        if (mService == null) return;

        try {
            mService.restartSipStack();
        } catch (RemoteException e) {
            Log.e(THIS_FILE, "restartSip", e);
        }
    }


    /**
     * To call when in application life cycle we want to destroy the library
     * @throws android.os.RemoteException
     */
    public void destroy() throws RemoteException {
        // Stops the service if bound, unbinds when bound, then releases configuration resources; a
        // RemoteException from the stop propagates and skips the rest.
        if (mService != null)
            mService.forceStopService();

        if(mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }

        mCfg.onDestroy();
    }

    /**
     * Asks the service to register every stored account. Example: two register() calls before any
     * registration event send addAllAccounts once, because the second sees registrationSent true.
     */
    public void register() throws RemoteException {
    	if(mService == null) return;
    	
    	if(!registrationSent) {
    	    mService.addAllAccounts();
    	    registrationSent = true;
    	}
    }

    /**
     * Asks the service to remove every account. It shares the registrationSent guard with
     * register(), so a call made after register() and before any registration event is ignored.
     */
    public void unregister() throws RemoteException {
    	if(mService == null) return;
    	
    	// Ask for deletion of rows
        if(!registrationSent) {
            mService.removeAllAccounts();
            registrationSent = true;
        }
    }

    /**
     * Removes one account with no registrationSent guard, so it is sent every time the service is
     * bound.
     */
    public void unregister(long accountId) throws RemoteException {
        if (mService != null) {
            mService.removeAccount(accountId);
        }
    }

    //**********************************************************************************************

    public void startCall(String phoneNumber, long accountId) throws RemoteException {
        // Audio-only call through the service; nothing happens while unbound.
        if (mService == null) return;

        mService.makeCall(phoneNumber, accountId);
    }

    public void startVideoCall(String phoneNumber, long accountId) throws RemoteException {
        if (mService != null) {
            // With video calls disabled in config, no call is started at all, not even an audio
            // one.
            if (!getConfig().isVideoCallEnabled()) return;

            Bundle options = new Bundle();
            // The service reads the video flag from this option key.
            options.putBoolean("opt_call_video", true);
            mService.makeCallWithOptions(phoneNumber, accountId, options);
        }
    }


    /**
     * Looks up the session with the given id in the service's current list; false when none
     * matches or the remote call fails.
     */
    public boolean isIncomingCall (int activeCallId) {
        try {
            SipCallSession[] calls = mService.getCalls();

            for (SipCallSession c: calls) {
                if (c.getCallId() == activeCallId)
                    return c.isIncoming();
            }

        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Returns the id of the current call as last reported by the service.
     * @return current call ID, -1 if the service is not bound or no call id is known.
     */
    public int getActiveCallId() {
        // Every path after the null check returns callId, so the scan of sessions does not change
        // the result; the value comes from the last SET_CALL_ID or DISCONNECTED event.
        if (mService == null) return INVALID_CALL_ID;

        try {
            SipCallSession[] calls = mService.getCalls();

            for (SipCallSession call : calls) {
                if(call.isAfterEnded()) continue;

                if (call.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return callId;
    }

    /**
     * Returns callId only when the service lists a session with that id in its after-ended state;
     * otherwise INVALID_CALL_ID.
     */
    public int getAfterEndedCallId() {
        if (mService == null) return INVALID_CALL_ID;

        try {
            SipCallSession[] calls = mService.getCalls();

            for (SipCallSession call : calls) {
                if (!call.isAfterEnded()) continue;

                if (call.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * Returns callId only while the matching session is ongoing, else INVALID_CALL_ID.
     */
    public int getActiveCallIdInProgress() {
        if (mService == null) return INVALID_CALL_ID;
        try {
            SipCallSession[] calls = mService.getCalls();
            for (SipCallSession call : calls) {
                if (call.isOngoing()) {
                    if (call.getCallId() == callId) {
                        return callId;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * Returns callId only while the matching session has not yet been confirmed, for example while
     * ringing, else INVALID_CALL_ID.
     */
    public int getBeforeConfirmedCallId() {
        if (mService == null) return AbtoPhone.INVALID_CALL_ID;
        try {
            SipCallSession[] calls = mService.getCalls();

            for (SipCallSession call : calls) {
                if (call.isBeforeConfirmed()) {
                    if (call.getCallId() == callId) {
                        return callId;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return AbtoPhone.INVALID_CALL_ID;
    }

    /**
     * Answers the tracked call with the given SIP status code; video is used only when requested
     * and also enabled in config.
     */
    public void answerCall(int code, boolean isVideoCall) throws RemoteException {
        if (mService == null) return;

        int localCallId = getActiveCallId();

        if (localCallId == INVALID_CALL_ID) return;

        boolean withVideo = false;

        if (isVideoCall) {
            withVideo = getConfig().isVideoCallEnabled();
        }

        mService.answer(localCallId, code, withVideo);
    }

    /**
     * Declines with SIP status 486. When the service is unbound getActiveCallId returns -1, so the
     * method returns before touching mService.
     */
    public void rejectCall() throws RemoteException {
        int activeCallId = getActiveCallId();

        if (activeCallId == INVALID_CALL_ID) return;

        mService.hangup(activeCallId, 486);
    }

    /**
     * Audio state is restored before hanging up: recording and playback stop, the speaker is
     * turned off and the microphone unmuted.
     */
    public void hangUp() throws RemoteException {
        if (mService == null) return;
        
        int activeCallId = getActiveCallId();

        if (activeCallId == INVALID_CALL_ID) return;

        stopRecording();
        stopPlayback();
        setSpeakerphoneOn(false);
        setMicrophoneMute(false);
        mService.hangup(activeCallId, 0);
        // Set only after the hangup request returns without throwing; the DISCONNECTED handler
        // reads it later to mark the call log.
        isLocalHangUp = true;
    }


    /**
     * Sends a re-INVITE for the tracked call; errors are only logged.
     */
    public void reinvite() {
        try {
            int activeCallId = getActiveCallId();

            if (activeCallId == INVALID_CALL_ID) return;

            mService.reinvite(activeCallId, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles hold for the tracked call. Example for call 3: no entry reads false, so the toggle
     * is true and hold is sent; the next call reads true, stores false and sends a re-INVITE to
     * resume.
     */
    public void holdRetriveCall() throws RemoteException {
        if (mService == null) return;

        int activeCallId = getActiveCallId();

        if (activeCallId == INVALID_CALL_ID) return;
        
        // This local isHold shadows the field; the field is changed only by media state events.
        boolean isHold = !callHoldStatus.get(activeCallId, false);
        callHoldStatus.put(activeCallId, isHold);
        
        if (isHold) {
            mService.hold(activeCallId);
        } else {
            mService.reinvite(activeCallId, true);
            // isLocalHold is cleared at once on resume instead of waiting for the next media
            // event.
            isLocalHold = false;
        }
        
    }

    /**
     * Transfers the tracked call to dest. Missing URI parts are filled from the current account:
     * its registration scheme, its SIP domain, and its transport unless the account uses UDP.
     * RemoteException is only logged.
     */
    public void callXfer(String dest) {
        if (mService == null) return;

        try {
            SipUri.ParsedSipContactInfos parsedInfos = SipUri.parseSipContact(dest);
            SipProfile acc = getConfig().getAccount(getCurrentAccountId());
            int activeCallId = getActiveCallId();

            if (activeCallId == AbtoPhone.INVALID_CALL_ID) return;

            if (parsedInfos.scheme.equals("")) {
                parsedInfos.scheme = SipUri.parseSipUri(acc.reg_uri).scheme;
            }
            if (parsedInfos.domain.equals("")) {
                parsedInfos.domain = acc.getSipDomain();
            }
            // A transport is written into the target only when the account uses something other
            // than UDP, so UDP targets carry no explicit transport.
            if (parsedInfos.transport.equals("") && acc.transport != AbtoPhoneCfg.SignalingTransportType.UDP.getValue()) {
                parsedInfos.transport = AbtoPhoneCfg.SignalingTransportType.getTypeByValue(acc.transport).toString();
            }

            Log.e(THIS_FILE, parsedInfos.toString(false));
            mService.xfer(activeCallId, parsedInfos.toString(false));

        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    //**********************************************************************************************

    public void setOnCallHeldListener(OnCallHeldListener mOnCallHeldListener) {
        // Each setter below replaces one listener; passing null stops that event type from being
        // delivered.
        this.mOnCallHeldListener = mOnCallHeldListener;
    }
    
    public void setCallDisconnectedListener(OnCallDisconnectedListener disconnectedListener) {
        this.mCallDisconnectedListener = disconnectedListener;
    }
    
    public void setCallConnectedListener(OnCallConnectedListener connectedListener) {
        this.mCallConnectedListener = connectedListener;
    }

    public void setPlayFinishedListener(OnPlayFinishedListener mPlayFinishedListener) {
        this.mPlayFinishedListener = mPlayFinishedListener;
    }
    
    public void setRegistrationStateListener(OnRegistrationListener listener) {
        this.mRegistrationListener = listener;
    }

    /**
     * Builds the caller's stack trace only to log which code installed the listener.
     */
    public void setInitializeListener(OnInitializeListener listener) {
        Throwable t = new Throwable();
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();

        Log.d(THIS_FILE, "Set OnInitializeListener to "+listener+" TRACE: "+stackTrace);

        this.mInitializeListener = listener;
    }

    public void setInMessageListener(OnTextMessageListener mInMessageListener) {
        this.mInMessageListener = mInMessageListener;
    }

    public void setTextMessageStatusListener(OnTextMessageStatusListener mTextMessageStatusListener) {
        this.mTextMessageStatusListener = mTextMessageStatusListener;
    }

    public void setIncomingCallListener(OnIncomingCallListener inCallListener) {
        this.mIncomingCallListener = inCallListener;
    }
    
    public void setNetworkEventListener(OnNetworkEventListener networkEventListener) {
        this.mNetworkEventListener = networkEventListener;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener mRemoteAlertingListener) {
        this.mRemoteAlertingListener = mRemoteAlertingListener;
    }

    public void setCallErrorListener(OnCallErrorListener mCallErrorListener) {
        this.mCallErrorListener = mCallErrorListener;
    }

    public void setToneReceivedListener(OnToneReceivedListener mToneReceivedListener) {
        this.mToneReceivedListener = mToneReceivedListener;
    }

    public void setCallTransferListener(OnCallTransferListener mCallTransferListener) {
        this.mCallTransferListener = mCallTransferListener;
    }

    public void setZrtpEventHandler(OnZRTPEventHandler mZrtpEventHandler) {
        this.mZrtpEventHandler = mZrtpEventHandler;
    }    

    public void setMwiEventListener(OnMwiEventListener mMwiEventListener) {
        this.mMwiEventListener = mMwiEventListener;
    }

    //**********************************************************************************************

    public void sendTone(int toneCode) throws RemoteException {
        // toneCode is an Android KeyEvent key code, as produced by sendTone(char); nothing is sent
        // without a tracked call.
        if (mService == null) return;
        
        int activeCallId = getActiveCallId();
        
        if (activeCallId == INVALID_CALL_ID) return;

        mService.sendDtmf(activeCallId, toneCode);
    }

    /**
     * Maps a dial character to its KeyEvent code, accepting letters in either case. Example: '5'
     * becomes KEYCODE_5 and 'b' becomes KEYCODE_B; any other character, such as 'x' or a space,
     * leaves -1 and nothing is sent.
     */
    public void sendTone(char toneChar) throws RemoteException {
        int toneCode = -1;
        switch (toneChar) {
            case '0':
                toneCode = KeyEvent.KEYCODE_0;
                break;
            case '1':
                toneCode = KeyEvent.KEYCODE_1;
                break;
            case '2':
                toneCode = KeyEvent.KEYCODE_2;
                break;
            case '3':
                toneCode = KeyEvent.KEYCODE_3;
                break;
            case '4':
                toneCode = KeyEvent.KEYCODE_4;
                break;
            case '5':
                toneCode = KeyEvent.KEYCODE_5;
                break;
            case '6':
                toneCode = KeyEvent.KEYCODE_6;
                break;
            case '7':
                toneCode = KeyEvent.KEYCODE_7;
                break;
            case '8':
                toneCode = KeyEvent.KEYCODE_8;
                break;
            case '9':
                toneCode = KeyEvent.KEYCODE_9;
                break;
            case '*':
                toneCode = KeyEvent.KEYCODE_STAR;
                break;
            case '#':
                toneCode = KeyEvent.KEYCODE_POUND;
                break;
            case 'a':
            case 'A':
                toneCode = KeyEvent.KEYCODE_A;
                break;
            case 'b':
            case 'B':
                toneCode = KeyEvent.KEYCODE_B;
                break;
            case 'c':
            case 'C':
                toneCode = KeyEvent.KEYCODE_C;
                break;
            case 'd':
            case 'D':
                toneCode = KeyEvent.KEYCODE_D;
                break;
            case 'f':
            case 'F':
                toneCode = KeyEvent.KEYCODE_F;
                break;
        }

        if (toneCode == -1) return;

        sendTone(toneCode);
    }

    /**
     * Plays a WAV file into the tracked call; fileWay's value selects local (1), remote (2) or
     * both (3).
     */
    public void playFile(String absolutePath, PlayFileWay fileWay) throws RemoteException {
        if (mService != null) {
            int activeCallId = getActiveCallId();

            if (activeCallId == INVALID_CALL_ID) return;

            mService.playWaveFile(absolutePath, activeCallId, fileWay.getValue());
        }
    }

    /**
     * Stops file playback on the tracked call; hangUp calls this before ending the call.
     */
    public void stopPlayback() throws RemoteException {
        if (mService != null) {
            int activeCallId = getActiveCallId();

            if (activeCallId == INVALID_CALL_ID) return;

            mService.stopWaveFile(activeCallId);
        }
    }

    /**
     * Starts recording the tracked call to the given path; ignored while isRecording is true, and
     * the flag is set only after the service call returns.
     */
    public void startRecording(String absolutePath) throws RemoteException {
        if (mService != null && !isRecording) {
            int activeCallId = getActiveCallId();

            if (activeCallId == INVALID_CALL_ID) return;

            mService.startRecording(activeCallId, absolutePath);
            isRecording = true;
        }
    } 

    /**
     * Stops only when this object started a recording; with no tracked call isRecording stays
     * true.
     */
    public void stopRecording() throws RemoteException {
        if (mService != null && isRecording) {

            int activeCallId = getActiveCallId();
            if (activeCallId == AbtoPhone.INVALID_CALL_ID) return;
            
            mService.stopRecording(activeCallId);
            isRecording = false;
        }
    }

    /**
     * Marks the ZRTP short authentication string of the tracked call as verified or revoked; with
     * no tracked call (including when unbound) it returns early.
     */
    public void setCallSasValidity(boolean verified) throws RemoteException {
        int activeCallId = getActiveCallId();

        if(activeCallId == AbtoPhone.INVALID_CALL_ID) return;

        if(verified) {
            mService.zrtpSASVerified(activeCallId);
        } else {
            mService.zrtpSASRevoke(activeCallId);
        }
    }


    //**********************************************************************************************

    public CallLog getCallLogById(long callId){
        // Reads one call log row by id and copies it into a CallLog; returns null when no row
        // matches, the cursor is null or reading fails.
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();

        CallLog callLog = null;

        Cursor cr = appInterface.getContentProvider().query(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, callId), null, null, null, null);
        ContentValues cv = new ContentValues();
        if (cr != null) {
            try{
                if(cr.getCount() > 0) {
                    cr.moveToFirst();
                    DatabaseUtils.cursorRowToContentValues(cr, cv);
                    callLog = new CallLog(cv);
                }
            }catch (Exception ex){
                Log.e(THIS_FILE, "Something went wrong while retrieving the call log", ex);
            }finally{
                cr.close();
            }
        }
        return callLog;
    }

    /**
     * Returns up to max call log entries of the current account, in provider order; max of zero or
     * less means no limit. Example: max 2 stops after the second row because count reaches 2.
     */
    public List<CallLog> getCallLog(int max){
        List<CallLog> callLogList = new LinkedList<CallLog>();

        ContentValues cv = new ContentValues();

        // With no stored account an empty list is returned before any query.
        if(getCurrentAccountId() == SipProfile.INVALID_ID){
            return callLogList;
        }

        SipProfile currentAccount = SipProfile.getProfileFromDbId(mContext, getCurrentAccountId(), DBProvider.ACCOUNT_FULL_PROJECTION);
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        // Rows are matched by the account's acc_id string with LIKE.
        Cursor cr = appInterface.getContentProvider().query(SipManager.CALLLOG_URI, null, "account_id LIKE ?", new String[]{currentAccount.acc_id}, null);
        int count = 0;
        if (cr != null) {
            try{
                if(cr.getCount() > 0) {
                    cr.moveToFirst();
                    do{
                        DatabaseUtils.cursorRowToContentValues(cr, cv);
                        CallLog callLog = new CallLog(cv);
                        callLogList.add(callLog);
                        count++;
                    }while(cr.moveToNext() && (max <= 0 || count < max));
                }
            }catch (Exception ex){
                Log.e("getCallLog", "Error on getting recent calls", ex);
            }finally{
                cr.close();
            }
        }

        return callLogList;
    }

    public void removeCallLog(long callLogId){
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        appInterface.getContentProvider().delete(
                android.content.ContentUris.withAppendedId(
                        SipManager.CALLLOG_ID_URI_BASE, callLogId), null, null);
    }

    public void removeAllCallLogs(){
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        appInterface.getContentProvider().delete(
                SipManager.CALLLOG_URI, null, null);
    }

    /**
     * Returns the conversation in both directions: rows sent by remoteContact to localAccount, or
     * by localAccount to remoteContact. The contact column is compared with the first and last
     * characters removed, e.g. "<sip:1@h>" becomes "sip:1@h", so both strings need at least two
     * characters.
     */
    public List<SipMessage> getAllMessages(String remoteContact, String localAccount){
        List<SipMessage> messages = new LinkedList<SipMessage>();

        String where = "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )" +
                " OR " +
                "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )";
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor cr = appInterface.getContentProvider().query(SipMessage.MESSAGE_URI, null, where,
                new String[]{
                        remoteContact,
                        remoteContact,
                        localAccount.substring(1, localAccount.length() - 1),
                        localAccount,
                        localAccount,
                        remoteContact.substring(1, remoteContact.length() - 1)
                },
                null);
        if (cr != null) {
            try{
                if(cr.getCount() > 0) {
                    cr.moveToFirst();
                    do{
                        messages.add(new SipMessage(cr));
                    }while(cr.moveToNext());
                }
            }catch (Exception ex){
                Log.e("Login Screen", "Error on getting messages", ex);
            }finally{
                cr.close();
            }
        }

        return messages;
    }

    /**
     * Matches rows where phoneNumber is the sender or full sender, or, with its first and last
     * characters removed, the contact.
     */
    public List<SipMessage> getAllMessages(String phoneNumber){
        List<SipMessage> messages = new LinkedList<SipMessage>();

        String where = "sender LIKE ? OR full_sender LIKE ? OR contact LIKE ?";
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor cr = appInterface.getContentProvider().query(SipMessage.MESSAGE_URI, null, where, new String[]{phoneNumber, phoneNumber, phoneNumber.substring(1, phoneNumber.length() - 1)}, null);

        if (cr != null) {
            try{
                if(cr.getCount() > 0) {
                    cr.moveToFirst();
                    do{
                        messages.add(new SipMessage(cr));
                    }while(cr.moveToNext());
                }
            }catch (Exception ex){
                Log.e("Login Screen", "Error on getting messages", ex);
            }finally{
                cr.close();
            }
        }

        return messages;
    }

    /**
     * Returns unread rows for a contact only when the string matches DESTINATION_PATTERN; anything
     * else yields an empty list without a query. The bracket-trimmed contact is compared with
     * LIKE.
     */
    public List<SipMessage> getUnreadedMessages(String contact){
        List<SipMessage> messages = new LinkedList<SipMessage>();

        if(Pattern.matches(DESTINATION_PATTERN, contact)){
            String where = "contact LIKE ? AND read=0";

            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
            Cursor cr = appInterface.getContentProvider().query(SipMessage.MESSAGE_URI, null, where, new String[]{contact.substring(1, contact.length() - 1)}, null);

            if (cr != null) {
                try{
                    if(cr.getCount() > 0) {
                        Log.d(THIS_FILE + ".getUnreadMessages", "found "+cr.getCount()+" unread messages");
                        cr.moveToFirst();
                        do{
                            messages.add(new SipMessage(cr));
                        }while(cr.moveToNext());
                    }
                }catch (Exception ex){
                    Log.e(THIS_FILE, "Error on getting messages", ex);
                }finally{
                    cr.close();
                }
            }
        }

        return messages;
    }

    /**
     * Sets the read flag on every row matching the message's full sender, receiver and date; a
     * null message is ignored.
     */
    public void setMessageRead(SipMessage sipMessage, boolean read){
        if(sipMessage != null){
            ContentValues cv = new ContentValues();
            cv.put("read", (read) ? 1 : 0);
            String where = String.format("%1$s=? AND %2$s=? AND %3$s=?", "full_sender", "receiver", "date");
            String[] whereArgs = new String[]{sipMessage.getFullFrom(), sipMessage.getTo(), ""+sipMessage.getDate()};
            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
            appInterface.getContentProvider().update(SipMessage.MESSAGE_URI, cv, where, whereArgs);
        }
    }

    /**
     * Ids below zero are ignored; otherwise the row with that id is deleted.
     */
    public void removeMessage(long messageId){
        if(messageId > -1 ){
            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
            appInterface.getContentProvider().delete(
                    android.content.ContentUris.withAppendedId(
                            SipMessage.MESSAGE_URI, messageId), null, null);
        }
    }

    /**
     * Returns the message row with this id, or null when none exists, the cursor is null or
     * reading fails; the finally block closes the cursor even on the early return.
     */
    public SipMessage getMessage(long messageId){
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor cr = appInterface.getContentProvider().query(ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, messageId), null, null, null, null);

        if (cr != null) {
            try{
                if(cr.getCount() > 0) {
                    cr.moveToFirst();
                    return new SipMessage(cr);
                }
            }catch (Exception ex){
                Log.e("Login Screen", "Error on looping over sip profiles", ex);
            }finally{
                cr.close();
            }
        }

        return null;
    }

    /**
     * Sends through the given account; nothing happens while unbound.
     */
    public void sendTextMessage(long accountId, String destination, String message) throws RemoteException {
        if (mService != null)
            mService.sendMessage(destination, message, accountId);
    }

    /**
     * Adds a contact URI for presence tracking; changes are reported through ON_BUDDY_STATE.
     */
    public void addBuddy(String uri) {
    	if(mService == null) return;
    	
        try {
            mService.addBuddy(uri);
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void removeBuddy(String uri) {
        if (mService == null) return;

        try {
            mService.removeBuddy(uri);
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * The status is sent as its enum ordinal, the same encoding the ON_BUDDY_STATE case uses to
     * rebuild it.
     */
    public void setPresence ( long accountId, SipManager.PresenceStatus presenceStatus, String onlineNote) {
    	if(mService == null) return;

    	
        try {
            mService.setPresence(presenceStatus.ordinal(), onlineNote, accountId);
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void setPresenceListener(OnPresenceListener listener) {
        this.mPresenceListener = listener;
    }

    public void setCallLogAddedListener(OnCallLogAddedListener listener){
        mCallLogAddedListener = listener;
    }

    //**********************************************************************************************

    public boolean isVideoCall() {
        // True only when video is enabled in config and the first session whose id matches the
        // tracked call, or the tracked call while still before confirmation, reports video media.
        // An empty or null session list gives false.
        try {
            if (mCfg.isVideoCallEnabled()) {
                int activeCallId = getActiveCallId();

                SipCallSession[] calls = mService.getCalls();

                if (calls == null || calls.length == 0) {
                    return false;
                }

                for (SipCallSession call : calls) {
                    if (call.getCallId() == activeCallId ||
                            call.getCallId() == getBeforeConfirmedCallId()) {
                        return call.mediaHasVideo();
                    }
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Calls the native video layer in this process directly rather than through the service; the
     * rotation is passed in degrees.
     */
    public void rotateCapturer(Rotation rotation) {
        int activeCallId = getActiveCallId();

        if (activeCallId == INVALID_CALL_ID) return;

        pjsua.vid_set_capturer_rotation(activeCallId, rotation.getValue());
    }

    public void rotatePreview(Rotation rotation) {
        int activeCallId = getActiveCallId();

        if (activeCallId == INVALID_CALL_ID) return;

        pjsua.vid_set_preview_rotation(activeCallId, rotation.getValue());
    }

    /**
     * Audio routing is delegated to the service; each setter does nothing while unbound.
     */
    public void setBluetoothOn(boolean useBluetooth) throws RemoteException {
        if(mService == null) return;

        mService.setBluetoothOn(useBluetooth);
    }

    public void setSpeakerphoneOn(boolean onSpeaker) throws RemoteException {
        if (mService == null) return;

        mService.setSpeakerphoneOn(onSpeaker);
    }

    public void setMicrophoneMute(boolean on) throws RemoteException {
        if(mService == null)return;
        
        mService.setMicrophoneMute(on);
    }

    //**********************************************************************************************

    public void setSpeakerLevel(float level) throws RemoteException {
        // Adjusts the transmit level of conference slot 0, then stores the level under the
        // Bluetooth or the normal key depending on whether Bluetooth SCO is on at that moment.
        mService.confAdjustTxLevel(0, level);

        String levelKey = (isBluetoothConnected()) ? "snd_bt_speaker_level" : "snd_speaker_level";
        mCfg.getConfig().setPreferenceFloatValue(levelKey, level);
    }

    public float getSpeakerLevel() throws RemoteException {
        return mService.confGetTxLevel(0);
    }

    /**
     * Same as setSpeakerLevel for the receive level, stored under the Bluetooth or normal
     * microphone key.
     */
    public void setMicrophoneLevel(float level) throws RemoteException {
        mService.confAdjustRxLevel(0, level);

        String levelKey = (isBluetoothConnected()) ? "snd_bt_mic_level" : "snd_mic_level";
        mCfg.getConfig().setPreferenceFloatValue(levelKey, level);
    }

    public float getMicrophoneLevel() throws RemoteException {
        return mService.confGetRxLevel(0);
    }

    /**
     * Reads the SCO flag from the service's current media state; false while unbound.
     */
    public boolean isBluetoothConnected() throws RemoteException {
        if (mService != null) {
            return mService.getCurrentMediaState().isBluetoothScoOn;
        }
        return false;
    }

    /**
     * Both guards run before isVideoMute is written, so with no tracked call or an audio-only call
     * the stored flag keeps its previous value.
     */
    public void muteLocalVideo(boolean mute) {

        int activeCallId = getActiveCallId();

        if(activeCallId == INVALID_CALL_ID ) return;
        if (!isVideoCall()) return;

        isVideoMute = mute;
        // the selected operation is not applied to the stream
        pjsua_call_vid_strm_op operation = mute
                ? pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT
                : pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT;

    }

    /**
     * Updates the tracked call's video option through the service; the config check runs before
     * the call check, and a RemoteException is only logged.
     */
    public void setSendingVideo(boolean isShareScreen) {
        if (!getConfig().isVideoCallEnabled()) return;

        Bundle options = new Bundle();
        options.putBoolean("opt_call_video", isShareScreen);

        int activeCallId = getActiveCallId();

        if(activeCallId == INVALID_CALL_ID) return;

        try {
            mService.updateCallOptions(activeCallId, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    


    /**
     * Set/Hide views for remote/local video
     * Use null argument for remote/local view to hide them
     * @param capturerContainer - capturerContainer view
     * @param rendererContainer - rendererContainer view
     */
    public void setVideoWindows(ViewGroup capturerContainer, ViewGroup rendererContainer) {
        // Each non-null container has its children replaced by a newly created SurfaceView; the
        // renderer is registered for the tracked call and the capturer with call id -1 and the
        // local flag. A null container unregisters that side, but the previous view stays in its
        // field.
        if (!getConfig().isVideoCallEnabled()) return;

        this.capturerParent = capturerContainer;
        this.rendererParent = rendererContainer;

        if (rendererParent != null) {
            renderer = ViERenderer.CreateRenderer(mContext, true);
            renderer.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Old views are removed first so the container holds only the new surface.
            rendererParent.removeAllViews();
            rendererParent.addView(renderer);
            ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
        } else {
            ABTOSipService.setVideoWindow(getActiveCallId(), null, false);
        }

        if (capturerParent != null) {
            capturer = ViERenderer.CreateLocalRenderer(mContext);
            capturerParent.removeAllViews();
            capturerParent.addView(capturer);
            ABTOSipService.setVideoWindow(-1, capturer, true);
        } else {
            ABTOSipService.setVideoWindow(-1, null, true);
        }
    }

    /**
     * Asks the service to switch camera for the given call and logs the native error text for the
     * result code.
     */
    public void switchCameraToFront(int activeCallId, boolean focus) throws RemoteException {
        int result = mService.switchCameraToFront(activeCallId, focus);

        String message = SipService.pjStrToString(pjsua.get_error_message(result));

        Log.d(THIS_FILE, message);
    }

    /**
     * Hands the current renderer and capturer to the service again and re-adds the capturer to its
     * container; capturerParent must be non-null, as the ON_MEDIA_STATE case checks before
     * calling.
     */
    synchronized public void refreshVideoView() {
        if (!getConfig().isVideoCallEnabled()) return;

        ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
        ABTOSipService.setVideoWindow(-1, capturer, true);

        capturerParent.removeAllViews();
        capturerParent.addView(capturer);
    }


    /**
     * Extract call media quality from current call states
     * @param activeCallId - target call id
     * @param isIncoming - is current call incoming
     * @return AbtoPhoneMediaQuality object
     * @throws RemoteException
     */
    public AbtoPhoneMediaQuality readCallMediaQuality(int activeCallId, boolean isIncoming) throws RemoteException{
        // Delegates to the service for the given call; unlike most methods it has no unbound
        // check.
        return mService.readCallMediaQuality(activeCallId, isIncoming);
    }

    //***** CONFIGURATION
    public AbtoPhoneCfg getConfig() {
        return mCfg;
    }


    //**********************************************************************************************

    public List<Long> getCurrentMultiAccountId(){
        // Lists the ids of every stored account in provider order; errors are logged and return
        // what was collected.
        List<Long> accountIds = new ArrayList<>();
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();

        Cursor cursor = appInterface.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);

        if (cursor != null) {
            try{
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do{
                        SipProfile account = new SipProfile(cursor);
                        accountIds.add(account.id);
                    }while(cursor.moveToNext());
                }
            }catch (Exception ex){
                Log.e("Login Screen", "Error on looping over sip profiles", ex);
            }finally{
                cursor.close();
            }
        }

        return accountIds;
    }

    ///**** ACCOUNTS
    public long getCurrentAccountId(){
        // The current account is simply the first row of the account table; INVALID_ID when there
        // are no rows, the cursor is null or reading fails. Call log, transfer, alerting and
        // shutdown code all rely on this.
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface appInterface = (AbtoApplicationInterface) mContext.getApplicationContext();


        Cursor cursor = appInterface.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);

        if (cursor != null) {
            try{
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    SipProfile account = new SipProfile(cursor);
                    return account.id;
                }
            }catch (Exception ex){
                Log.e("Login Screen", "Error on looping over sip profiles", ex);
            }finally{
                cursor.close();
            }

        }

        return SipProfile.INVALID_ID;
    }

    public String version() {
        return AbtoApplication.BUILD;
    }

    /**
     * Get ABTOPhoneExecutor for running task in abtoPhone thread
     * @return - ABTOPhoneExecutor, created on first call
     */
    public AbtoPhoneExecutor getExecutor(){
        // Lazily creates the executor on first use; later calls return the same instance.
        if(mExecutor == null)
            mExecutor = new AbtoPhoneExecutor();
        return mExecutor;

    }


    //************************* Call LOG Receiver - start **************


    private static class CallLogReceiver extends BroadcastReceiver{
        /**
         * Forwards each call-log-added broadcast to the phone's listener, using -1 when the intent
         * has no id extra.
         */
        private AbtoPhone phone;

        public CallLogReceiver(AbtoPhone abtoPhone){
            phone = abtoPhone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equalsIgnoreCase(ACTION_CALL_LOG_ADDED)){
                if (phone.mCallLogAddedListener != null){
                    long callLogId = intent.getLongExtra(CALL_LOG_ID, -1 );
                    phone.mCallLogAddedListener.onCallLogAdded(callLogId);
                }
            }
        }
    }

    //************************* Call LOG Receiver - end ****************

    private static class ShutdownReceiver extends BroadcastReceiver{
        /**
         * On device shutdown, records the quit flag, unregisters the current account when it is
         * active and the network is up, destroys the service connection and ends this process.
         */
        private AbtoPhone phone;

        public ShutdownReceiver(AbtoPhone abtoPhone){
            phone = abtoPhone;
        }

        /**
         * Extra power-off action added to the shutdown filter in init().
         */
        public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( action.equalsIgnoreCase( Intent.ACTION_SHUTDOWN) || action.equalsIgnoreCase( ACTION_QUICKBOOT_POWEROFF) ) {
                // APP CLOSED ,EVENT CAPTURED

                try {
                    Log.d("Shutdown", "Device Shutdown");

                    PreferencesWrapper prefs = new PreferencesWrapper(context);
                    prefs.setPreferenceBooleanValue(PreferencesWrapper.HAS_BEEN_QUIT, true);

                    // Only the first stored account is checked and marked inactive.
                    SipProfile acc = phone.getConfig().getAccount(phone.getCurrentAccountId());

                    // Unregistering is attempted only with connectivity, since the request has to
                    // reach the server.
                    if(acc != null && acc.active && phone.isNetworkOnline()){
                        phone.unregister();
                        acc.active = false;
                        phone.getConfig().updateAccount(acc);
                    }

                    // A RemoteException from unregister or destroy jumps to the catch, skipping
                    // the steps after it, including the process kill.
                    phone.destroy();

                    // Ends the app process right after cleanup.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Values sent to the service by playFile to pick where the file is heard.
     */
    public enum PlayFileWay {
        LOCAL(1),
        REMOTE(2),
        BOTH(3);

        private int value;

        PlayFileWay(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values passed unchanged to the native rotation calls by rotateCapturer and rotatePreview.
     */
    public enum Rotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(-90);

        private int val;

        Rotation(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    }
}
