/*
 * Runs SIP registrations, calls, text messages and presence for the app's stored accounts over a
 * single JAIN-SIP UDP stack that is built once per process. Public methods only queue work onto
 * one engine thread. The stack's listener threads queue their events there too, and the engine
 * finds the owning Account, Call or Out record by the message's Call-ID. Handlers then send
 * follow-up requests, update the call session and report results to the UAStateReceiver. sipStart
 * must run first, because work posted before it or after sipStop is dropped, and only the most
 * recently started instance receives stack events.
 */
package org.welrivel.voip;

import android.content.ContentProvider;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pj_str_t;
import org.welrivel.jni.pjsua;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.utils.Log;
import org.welrivel.utils.codec.Codec;

/**
 * The SIP engine: registrations and calls over one JAIN-SIP stack (UDP), kept for the whole process.
 * All SIP work runs on one engine thread; states go to the {@link UAStateReceiver}.
 */
public class SipService {

    private static final String THIS_FILE = "SipService";
    // pjsua_call_media_status values: the hold state the phone reads
    private static final int MEDIA_ACTIVE = 1, MEDIA_LOCAL_HOLD = 2, MEDIA_REMOTE_HOLD = 3;

    // one stack per process: it cannot be stopped cleanly, it is reused by every engine
    private static SipStackImpl sipStack;
    /**
     * Shared by every engine instance; it hands out new Call-IDs and the client and server
     * transactions for every request sent or answered.
     */
    private static SipProvider sipProvider;
    private static ListeningPoint listeningPoint;
    // the address advertised in Via, Contact and SDP: this device's end of the route to the registrar
    private static volatile String localAddress;
    private static AddressFactory addressFactory;
    private static HeaderFactory headerFactory;
    private static MessageFactory messageFactory;
    /**
     * Adds cached Authorization headers to new REGISTERs and answers 401/407 challenges; the cache
     * is keyed by the request's Call-ID, which is why register() and registrationDone() clear it
     * by an account's Call-ID header.
     */
    private static AuthenticationHelper authHelper;
    /**
     * The engine the Dispatcher forwards stack events and credential lookups to. sipStart sets it
     * and sipStop clears it, so events arriving while no engine is started are dropped.
     */
    private static volatile SipService current;
    /**
     * Numbers both outgoing and incoming calls from 1 for the whole process, so a call id stays
     * unique across engine restarts; it also seeds the SDP audio port.
     */
    private static final AtomicInteger nextCallId = new AtomicInteger(1);
    /**
     * Source of the From and To tags made by newTag().
     */
    private static final Random random = new Random();
    /**
     * Registered with the stack once, as both its SipListener and the AccountManager of the
     * authentication helper.
     */
    private static final Dispatcher dispatcher = new Dispatcher();

    private final Context mContext;
    private final UAStateReceiver uaReceiver;
    private final AbtoPhoneCfg cfg;
    /**
     * Volatile because post() reads it from stack and caller threads; sipStart and sipStop change
     * it under the instance lock.
     */
    private volatile boolean created = false;
    /**
     * A fresh single-thread executor for each start, which is why the maps below need no locking:
     * every handler and timer runs on that one thread.
     */
    private ScheduledExecutorService executor;

    // engine thread only
    private final Map<Long, Account> accounts = new HashMap<Long, Account>();
    /**
     * Routes every response, timeout and incoming request by Call-ID header to its Account, Call
     * or Out. Calls leave it in pruneEndedCalls and Outs in outDone; accounts stay until dropAll.
     */
    private final Map<String, Object> byCallId = new HashMap<String, Object>();
    /**
     * Active presence subscriptions, keyed by the URI string exactly as passed to addBuddy, so the
     * same buddy written differently becomes a second subscription.
     */
    private final Map<String, Out> buddies = new HashMap<String, Out>();
    // read by other threads through getCalls()
    private final Map<Integer, Call> calls = Collections.synchronizedMap(new LinkedHashMap<Integer, Call>());

    /**
     * Registration state of one stored account. Call-ID and From tag stay the same for every
     * REGISTER of the account, cseq grows with each one, tx is the REGISTER still awaiting a final
     * answer (null when none), and refresh and timeout are its pending timers.
     */
    private static class Account {
        SipProfile profile;
        String callIdHdr;
        String fromTag;
        long cseq;
        int expires;
        int challenges;
        boolean registered;
        ClientTransaction tx;
        ScheduledFuture<?> refresh;
        ScheduledFuture<?> timeout;
    }

    /**
     * State of one call on either side. The session is what the phone sees, and a new
     * SipCallSession is made from it for each report; the other fields drive the SIP exchange.
     */
    private static class Call {
        final SipCallSession session = new SipCallSession();
        SipProfile profile;
        String callIdHdr;
        ClientTransaction inviteTx;
        ServerTransaction serverTx;
        Request invite;
        Dialog dialog;
        String localTag;
        int challenges;
        /**
         * Set once a 101-199 answer arrives; hangupCall sends CANCEL straight away only when it is
         * set, and otherwise marks cancelPending so onCallResponse sends it on the next
         * provisional answer.
         */
        boolean provisional;
        boolean cancelPending;
        /**
         * Guards against a second BYE or CANCEL; endCode and endReason hold the status reported
         * once that request completes, times out, or the hangup timer fires.
         */
        boolean hangingUp;
        int endCode;
        String endReason;
        ScheduledFuture<?> hangupTimer;
        ClientTransaction reinviteTx;
        /**
         * holdPending is the direction the outstanding re-INVITE asks for; it becomes localHold
         * only on a 2xx answer. remoteHold follows the far end's last offer.
         */
        boolean holdPending, localHold, remoteHold;
        /**
         * Media engine ids of the playback and recording bound to the call; -1 means none.
         */
        int player = -1, recorder = -1;
        ScheduledFuture<?> playEnd;
    }

    /** A request outside calls and registrations: a MESSAGE, a buddy's SUBSCRIBE or a PUBLISH. */
    private static class Out {
        final String method;
        final SipProfile profile;
        /**
         * Drawn from the shared provider when the Out is built, so an Out can only be created
         * after ensureStack has run; every request sent for this Out reuses the same Call-ID.
         */
        final String callIdHdr = sipProvider.getNewCallId().getCallId();
        String uri;
        long messageId = -1;
        int challenges;
        /**
         * Set by removeBuddy, so the final answer to the un-SUBSCRIBE and any late NOTIFY are not
         * reported as a buddy state.
         */
        boolean removed;
        /**
         * Taken from the first 2xx answer; later SUBSCRIBEs for the same buddy are sent inside it
         * instead of as new requests.
         */
        Dialog dialog;

        Out(String method, SipProfile profile) {
            this.method = method;
            this.profile = profile;
        }
    }

    /**
     * Work for a call that inCall has already checked to be confirmed; any exception it throws is
     * logged by inCall.
     */
    private interface CallTask {
        void run(Call c) throws Exception;
    }

    /**
     * Does no SIP work; nothing happens until sipStart has created the stack and the engine
     * thread.
     */
    public SipService(Context context, UAStateReceiver receiver) {
        mContext = context;
        uaReceiver = receiver;
        cfg = new AbtoPhoneCfg(context);
    }

    /**
     * Maps both a null pj_str_t and a null pointer string to "", so callers can put the result
     * into a message directly.
     */
    public static String pjStrToString(pj_str_t str) {
        if (str == null) return "";
        String s = str.getPtr();
        return s == null ? "" : s;
    }

    //***** LIFE CYCLE

    private static synchronized void ensureStack() throws Exception {
        // Process-wide and synchronized, so concurrent starts build one stack. sipStack is
        // assigned only after start() returns, so a failure part way leaves it null and the next
        // sipStart tries again.
        if (sipStack != null) return;
        Properties props = new Properties();
        props.setProperty("javax.sip.STACK_NAME", "welrivel");
        // With automatic dialog support the stack creates the dialogs that startCall, incomingCall
        // and onOutResponse read from transactions and events.
        props.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
        props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        props.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "false");
        // Lets NOTIFYs that match no subscription dialog, such as message-summary, still reach
        // processRequest and then received().
        props.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        SipStackImpl stack = new SipStackImpl(props);
        addressFactory = new AddressFactoryImpl();
        headerFactory = new HeaderFactoryImpl();
        messageFactory = new MessageFactoryImpl();
        int port;
        String any;
        // Binding port 0 makes the system choose a free port. The probe is closed before the stack
        // binds the same port, and because it has no address its local address is the wildcard, so
        // the listening point accepts traffic on every interface.
        DatagramSocket probe = new DatagramSocket(0);
        try {
            port = probe.getLocalPort();
            any = probe.getLocalAddress().getHostAddress();
        } finally {
            probe.close();
        }
        listeningPoint = stack.createListeningPoint(any, port, ListeningPoint.UDP);
        sipProvider = stack.createSipProvider(listeningPoint);
        // The single dispatcher is the only listener; it forwards each event to whichever engine
        // is current at that moment.
        sipProvider.addSipListener(dispatcher);
        // The dispatcher doubles as the AccountManager, so handleChallenge calls its
        // getCredentials on the engine thread that handles the 401/407.
        authHelper = ((SipStackExt) stack).getAuthenticationHelper(dispatcher, headerFactory);
        stack.start();
        sipStack = stack;
        Log.d(THIS_FILE, "SIP stack listening on " + any + ":" + port);
    }

    /**
     * Start the engine (the process's stack is created on first use).
     * @return true when running
     */
    public synchronized boolean sipStart() {
        // A repeated start is a no-op returning true; a start after sipStop builds a new executor
        // but reuses the process's stack.
        if (created) return true;
        try {
            ensureStack();
        } catch (Exception e) {
            Log.e(THIS_FILE, "Cannot start the SIP stack", e);
            return false;
        }
        // One thread means timers and handlers never overlap, so accounts, byCallId and buddies
        // are touched only from it.
        ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SipService.Engine");
                t.setDaemon(true);
                return t;
            }
        });
        // On shutdown, timers still waiting (refresh, hangup, register timeout, playback end) are
        // discarded instead of firing on a stopped engine.
        ex.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor = ex;
        // The newest started instance takes over stack events from any earlier one.
        current = this;
        created = true;
        return true;
    }

    /**
     * Stop the engine: calls are hung up, registered accounts unregistered, timers dropped.
     */
    public synchronized void sipStop() {
        if (!created) return;
        // created is cleared first so post() refuses new work, while dropAll, queued just before
        // shutdown(), still runs because shutdown lets queued tasks finish.
        created = false;
        final ScheduledExecutorService ex = executor;
        ex.execute(new Runnable() {
            @Override
            public void run() {
                dropAll(true);
            }
        });
        ex.shutdown();
        // Cleared only when this instance is still the current one, so stopping an older engine
        // does not detach a newer one.
        if (current == this) current = null;
    }

    /**
     * Restart the engine: calls are ended, the accounts registered so far are registered again
     * with fresh transactions.
     */
    public void sipRestart() {
        // Accounts that were registered or had a REGISTER in flight are collected before dropAll
        // clears the map. They are re-read from the database and registered again, and because
        // their Account entries are gone, register() builds new ones with a new Call-ID and From
        // tag.
        post(new Runnable() {
            @Override
            public void run() {
                List<Long> registered = new ArrayList<Long>();
                for (Account a : accounts.values()) {
                    if (a.registered || a.tx != null) registered.add(a.profile.id);
                }
                dropAll(false);
                for (Long id : registered) {
                    SipProfile p = loadAccount(id);
                    if (p != null) register(p, p.reg_timeout);
                }
            }
        });
    }

    public boolean isCreated() {
        return created;
    }

    /**
     * Wraps each task so a thrown exception is logged; otherwise the scheduled executor would
     * store it in a future nobody reads. Work posted while the engine is stopped is logged and
     * dropped.
     */
    private void post(final Runnable r) {
        ScheduledExecutorService ex = executor;
        if (!created || ex == null) {
            Log.w(THIS_FILE, "SIP engine not started");
            return;
        }
        try {
            ex.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable t) {
                        Log.e(THIS_FILE, "SIP task failed", t);
                    }
                }
            });
        } catch (RuntimeException e) {
            // execute throws RejectedExecutionException once the executor has been shut down, such
            // as when a stack event races sipStop.
            Log.w(THIS_FILE, "SIP task rejected: " + e.getMessage());
        }
    }

    /**
     * Returns null when the executor refuses the task (after shutdown); cancel() accepts null, so
     * callers store the result without checking.
     */
    private ScheduledFuture<?> schedule(final Runnable r, long delayMs) {
        try {
            return executor.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable t) {
                        Log.e(THIS_FILE, "SIP timer failed", t);
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * cancel(false) leaves a timer that is already running to finish; the timers themselves check
     * whether their work still applies.
     */
    private static void cancel(ScheduledFuture<?> f) {
        if (f != null) f.cancel(false);
    }

    /** Engine thread: end the calls and forget the accounts, unregistering them when asked. */
    private void dropAll(boolean unregister) {
        // Holds the calls lock while copying the values, since getCalls may read them from another
        // thread. hangupCall sends CANCEL or BYE or rejects the call, and endCall then marks it
        // DISCONNECTED at once, so its hangup timer and later responses have no further effect.
        synchronized (calls) {
            for (Call c : new ArrayList<Call>(calls.values())) {
                if (!c.session.isAfterEnded()) {
                    hangupCall(c, 0);
                    endCall(c, Response.OK, "Normal call clearing");
                }
            }
        }
        for (Account a : accounts.values()) {
            cancel(a.refresh);
            cancel(a.timeout);
            // The un-REGISTER is sent with expires 0, but accounts and byCallId are cleared right
            // after, so its answer finds no record and is not reported.
            if (unregister && a.registered) {
                try {
                    a.expires = 0;
                    sendRegister(a);
                } catch (Exception e) {
                    Log.w(THIS_FILE, "Unregister on stop failed: " + e.getMessage());
                }
            }
        }
        accounts.clear();
        byCallId.clear();
        buddies.clear();
    }

    //***** ACCOUNTS

    private List<SipProfile> loadAccounts() {
        // Reads every stored account in the provider's cursor order; accountFor and addBuddy treat
        // the first row as the default account.
        List<SipProfile> list = new ArrayList<SipProfile>();
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        ContentProvider cp = DBProvider.getProvider(mContext);
        Cursor c = cp.query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    list.add(new SipProfile(c));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    private SipProfile loadAccount(long id) {
        // Returns null when no stored account has that id, which every caller checks.
        return SipProfile.getProfileFromDbId(mContext, id, DBProvider.ACCOUNT_FULL_PROJECTION);
    }

    /**
     * Registers every stored account for its own reg_timeout in seconds, on the engine thread.
     */
    public void addAllAccounts() {
        post(new Runnable() {
            @Override
            public void run() {
                for (SipProfile p : loadAccounts()) {
                    register(p, p.reg_timeout);
                }
            }
        });
    }

    /**
     * Sends REGISTER with expires 0 for every stored account, so register() also creates Account
     * entries for accounts this engine never registered.
     */
    public void removeAllAccounts() {
        post(new Runnable() {
            @Override
            public void run() {
                for (SipProfile p : loadAccounts()) {
                    register(p, 0);
                }
            }
        });
    }

    public void removeAccount(final long accountId) {
        post(new Runnable() {
            @Override
            public void run() {
                SipProfile p = loadAccount(accountId);
                if (p != null) register(p, 0);
            }
        });
    }

    /** Engine thread: REGISTER the account for expires seconds, 0 unregistering it. */
    private void register(SipProfile p, int expires) {
        // An account keeps one Call-ID and From tag across refreshes; a new one is put in byCallId
        // so its responses and timeouts route back here.
        Account a = accounts.get(p.id);
        if (a == null) {
            a = new Account();
            a.callIdHdr = sipProvider.getNewCallId().getCallId();
            a.fromTag = newTag();
            accounts.put(p.id, a);
            byCallId.put(a.callIdHdr, a);
        }
        // When the user name or password (data) changed, the Authorization headers cached under
        // this Call-ID are dropped so the old credentials are not offered again.
        if (a.profile != null && (!eq(a.profile.username, p.username) || !eq(a.profile.data, p.data))) {
            authHelper.removeCachedAuthenticationHeaders(a.callIdHdr);
        }
        a.profile = p;
        a.expires = expires;
        // Each register() call gets its own two challenge retries; the timers of any earlier
        // REGISTER are cancelled because this request replaces it.
        a.challenges = 0;
        cancel(a.refresh);
        cancel(a.timeout);
        try {
            final ClientTransaction tx = sendRegister(a);
            final Account acc = a;
            // Guards the whole exchange, challenge retries included: if acc.tx is still set when
            // the timer fires and the Account is still the one mapped for that id, the attempt is
            // reported as 408 and a late answer is then ignored because tx is null.
            int timeout = cfg.getRegisterTimeout();
            if (timeout > 0) {
                a.timeout = schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (acc.tx != null && accounts.get(acc.profile.id) == acc) {
                            acc.tx = null;
                            registrationDone(acc, Response.REQUEST_TIMEOUT, "Request Timeout", -1);
                        }
                    }
                }, timeout);
            }
            Log.d(THIS_FILE, "REGISTER " + p.acc_id + " expires=" + expires + " tx=" + tx);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Cannot send REGISTER for " + p.acc_id, e);
            a.tx = null;
            registrationDone(a, Response.SERVER_INTERNAL_ERROR, "Internal error: " + e.getMessage(), -1);
        }
    }

    /**
     * The request URI is scheme:domain of the registrar URI, and From and To both carry the
     * account address. CSeq is increased before use, so the first REGISTER goes with 1. Expires 0
     * also goes on the Contact for an un-REGISTER. Cached credentials are added before sending,
     * and a.tx is stored for onRegisterResponse and onTimeout to match against.
     */
    private ClientTransaction sendRegister(Account a) throws Exception {
        SipProfile p = a.profile;
        SipUri.ParsedSipUriInfos reg = SipUri.parseSipUri(p.reg_uri);
        URI requestUri = addressFactory.createURI(reg.scheme + ":" + reg.domain);
        Address self = accountAddress(p);
        Request r = messageFactory.createRequest(requestUri, Request.REGISTER,
                headerFactory.createCallIdHeader(a.callIdHdr),
                headerFactory.createCSeqHeader(++a.cseq, Request.REGISTER),
                headerFactory.createFromHeader(self, a.fromTag),
                headerFactory.createToHeader(self, null),
                via(p), headerFactory.createMaxForwardsHeader(70));
        ContactHeader contact = contactHeader(p);
        if (a.expires == 0) contact.setExpires(0);
        r.addHeader(contact);
        r.addHeader(headerFactory.createExpiresHeader(a.expires));
        authHelper.setAuthenticationHeaders(r);
        ClientTransaction tx = sipProvider.getNewClientTransaction(r);
        a.tx = tx;
        tx.sendRequest();
        return tx;
    }

    private void onRegisterResponse(Account a, ResponseEvent evt) throws Exception {
        Response r = evt.getResponse();
        int code = r.getStatusCode();
        // Provisional answers, answers after a timeout (tx null) and answers to a REGISTER already
        // superseded by a newer one are all skipped.
        if (code < 200 || a.tx == null || evt.getClientTransaction() != a.tx) return;
        // At most two challenges per register() call: challenges counts 0 then 1 for the two
        // retries, and a third 401/407 falls through and is reported as a failure.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && a.challenges++ < 2) {
            ClientTransaction tx = authHelper.handleChallenge(r, evt.getClientTransaction(), sipProvider, 5, true);
            // handleChallenge sends a copy with a higher CSeq; a.cseq takes that number so the
            // next sendRegister continues above it.
            a.cseq = ((CSeqHeader) tx.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
            a.tx = tx;
            tx.sendRequest();
            return;
        }
        // Keeps cseq at least as high as the answered request's CSeq, so the next REGISTER of the
        // account uses a larger one.
        a.cseq = Math.max(a.cseq, ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber());
        a.tx = null;
        int expires = -1;
        // On 2xx the registered time is the requested expires unless the server grants another:
        // the Contact's expires wins, then the Expires header. For example, asking 3600 and
        // getting Contact expires=600 gives 600. Failures report -1 and an un-REGISTER reports 0.
        if (code / 100 == 2) {
            expires = a.expires;
            if (a.expires > 0) {
                ContactHeader granted = (ContactHeader) r.getHeader(ContactHeader.NAME);
                ExpiresHeader eh = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
                if (granted != null && granted.getExpires() > 0) {
                    expires = granted.getExpires();
                } else if (eh != null && eh.getExpires() > 0) {
                    expires = eh.getExpires();
                }
            }
        }
        registrationDone(a, code, r.getReasonPhrase(), expires);
    }

    /** Engine thread: final state of a REGISTER; schedules the refresh before expiry. */
    private void registrationDone(final Account a, int code, String reason, int expires) {
        cancel(a.timeout);
        a.timeout = null;
        if (code / 100 == 2 && expires > 0) {
            a.registered = true;
            // The refresh fires 30 seconds before expiry for grants over a minute, otherwise at
            // half the time but not under a second: 600 gives 570 s, 60 gives 30 s, and 1 gives 1
            // s.
            long delay = expires > 60 ? expires - 30 : Math.max(1, expires / 2);
            a.refresh = schedule(new Runnable() {
                @Override
                public void run() {
                    // Skips the refresh when the Account was replaced or dropped in the meantime.
                    // The profile is re-read so edited credentials apply, falling back to the old
                    // profile when the row is gone, and the refresh asks for the originally
                    // requested expires, not the granted one.
                    if (accounts.get(a.profile.id) != a) return;
                    SipProfile p = loadAccount(a.profile.id);
                    register(p != null ? p : a.profile, a.expires);
                }
            }, delay * 1000L);
        } else {
            a.registered = false;
            // A failure drops the cached Authorization headers so the next attempt starts
            // unchallenged; a successful un-REGISTER keeps them.
            if (code / 100 != 2) authHelper.removeCachedAuthenticationHeaders(a.callIdHdr);
        }
        Log.d(THIS_FILE, "Registration " + a.profile.acc_id + ": " + code + " " + reason + " expires=" + expires);
        // The receiver gets the granted seconds on success, 0 after an un-REGISTER and -1 after
        // any failure or timeout.
        uaReceiver.onRegistrationState(a.profile.id, code, reason, expires);
    }

    //***** CALLS

    public int makeCall(final String callee, final long accountId) {
        // The call id is assigned and returned at once, before the INVITE goes out. The Call only
        // appears in getCalls once startCall runs on the engine thread, and nothing is created if
        // the engine is not started.
        final int callId = nextCallId.getAndIncrement();
        post(new Runnable() {
            @Override
            public void run() {
                startCall(callId, callee, accountId);
            }
        });
        return callId;
    }

    /**
     * Builds a new SipCallSession from each listed call under the calls lock, in creation order;
     * ended calls stay listed until the next call starts.
     */
    public SipCallSession[] getCalls() {
        synchronized (calls) {
            SipCallSession[] result = new SipCallSession[calls.size()];
            int i = 0;
            for (Call c : calls.values()) {
                result[i++] = new SipCallSession(c.session);
            }
            return result;
        }
    }

    public void answer(final int callId, final int code, boolean withVideo) {
        post(new Runnable() {
            @Override
            public void run() {
                Call c = calls.get(callId);
                // Only an incoming call that has not yet been answered or ended can be answered;
                // any other state makes the request a no-op.
                if (c == null || !c.session.isIncoming() || c.serverTx == null) return;
                int state = c.session.getCallState();
                if (state != SipCallSession.InvState.INCOMING && state != SipCallSession.InvState.EARLY) return;
                // Code 0 means 200 OK. A 1xx goes out with a Contact and no body, a 2xx carries an
                // SDP answer to the INVITE's offer and moves the call to CONNECTING until the ACK
                // arrives, and 300 or above rejects the call and ends it with that status.
                int status = code == 0 ? Response.OK : code;
                try {
                    if (status < 200) {
                        c.serverTx.sendResponse(response(status, c.invite, c.localTag, c.profile, null));
                    } else if (status < 300) {
                        c.serverTx.sendResponse(response(status, c.invite, c.localTag, c.profile,
                                sdpAnswer(content(c.invite), c.session.getCallId())));
                        c.session.setCallState(SipCallSession.InvState.CONNECTING);
                        c.session.setLastStatus(status, "OK");
                    } else {
                        c.serverTx.sendResponse(response(status, c.invite, c.localTag, null, null));
                        c.session.setLocalHangup(true);
                        endCall(c, status, reason(status));
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Cannot answer call " + callId, e);
                }
            }
        });
    }

    public void hangup(final int callId, final int code) {
        post(new Runnable() {
            @Override
            public void run() {
                Call c = calls.get(callId);
                // Ended calls are left alone; setLocalHangup is set before hanging up so the final
                // report shows this side ended the call.
                if (c == null || c.session.isAfterEnded()) return;
                c.session.setLocalHangup(true);
                hangupCall(c, code);
            }
        });
    }

    private void startCall(int callId, String callee, long accountId) {
        // Ended calls are removed before a new one is added, which keeps the list to the calls in
        // progress plus those that ended since.
        pruneEndedCalls();
        Call c = new Call();
        c.session.setCallId(callId);
        c.session.setIncoming(false);
        c.session.setAccId(accountId);
        c.session.setCallStart(System.currentTimeMillis());
        c.session.setCallState(SipCallSession.InvState.CALLING);
        c.session.setRemoteContact(callee);
        c.profile = loadAccount(accountId);
        calls.put(callId, c);
        // The call is listed and announced before anything can fail, so even an attempt without
        // account or with a bad callee reaches the phone as created and then DISCONNECTED.
        uaReceiver.onCallCreated(new SipCallSession(c.session));
        if (c.profile == null) {
            endCall(c, Response.NOT_FOUND, "Account not found");
            return;
        }
        try {
            SipUri.ParsedSipContactInfos target = SipUri.parseSipContact(callee);
            // A callee without a domain is placed in the account's SIP domain, and a missing
            // scheme becomes sip.
            if (target.domain.length() == 0) target.domain = c.profile.getSipDomain();
            if (target.scheme.length() == 0) target.scheme = "sip";
            Address to = addressFactory.createAddress(target.getUri());
            if (target.displayName.length() > 0) to.setDisplayName(target.displayName);
            c.session.setRemoteContact(contactString(to));
            c.callIdHdr = sipProvider.getNewCallId().getCallId();
            // Mapped before the INVITE is sent so the first response already finds the Call.
            byCallId.put(c.callIdHdr, c);
            Request r = messageFactory.createRequest(to.getURI(), Request.INVITE,
                    headerFactory.createCallIdHeader(c.callIdHdr),
                    headerFactory.createCSeqHeader(1L, Request.INVITE),
                    headerFactory.createFromHeader(accountAddress(c.profile), newTag()),
                    headerFactory.createToHeader(to, null),
                    via(c.profile), headerFactory.createMaxForwardsHeader(70));
            r.addHeader(contactHeader(c.profile));
            r.setContent(sdpOffer(callId), headerFactory.createContentTypeHeader("application", "sdp"));
            c.inviteTx = sipProvider.getNewClientTransaction(r);
            // The dialog of the first transaction is kept for now; a 2xx answer or an
            // authentication retry replaces it.
            c.dialog = c.inviteTx.getDialog();
            c.inviteTx.sendRequest();
            Log.d(THIS_FILE, "INVITE " + to + " call " + callId);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Cannot call " + callee, e);
            endCall(c, Response.SERVER_INTERNAL_ERROR, "Internal error: " + e.getMessage());
        }
    }

    private void onCallResponse(Call c, ResponseEvent evt) throws Exception {
        Response r = evt.getResponse();
        int code = r.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        String method = cseq.getMethod();
        // A BYE's final answer ends the call with the status stored by hangupCall, or the 487 set
        // when a late 2xx was closed.
        if (Request.BYE.equals(method)) {
            if (code >= 200) endCall(c, c.endCode, c.endReason);
            return;
        }
        // A re-INVITE answered 2xx is ACKed and its hold direction kept; a failure leaves
        // localHold as it was. Both outcomes are reported through mediaState.
        if (evt.getClientTransaction() != null && evt.getClientTransaction() == c.reinviteTx) {
            if (code < 200) return;
            c.reinviteTx = null;
            if (code < 300) {
                c.dialog.sendAck(c.dialog.createAck(cseq.getSeqNumber()));
                c.localHold = c.holdPending;
            }
            mediaState(c);
            return;
        }
        if (Request.REFER.equals(method)) {
            // Only a refusal of the REFER is reported here; progress of an accepted transfer comes
            // later in the NOTIFYs that received() parses.
            if (code >= 300) uaReceiver.onTransferStatus(c.session.getCallId(), code, r.getReasonPhrase());
            return;
        }
        // Past this point only answers to this outgoing call's current INVITE count; answers for a
        // transaction replaced by an authentication retry are dropped.
        if (!Request.INVITE.equals(method) || c.session.isIncoming()) return;
        if (evt.getClientTransaction() != null && evt.getClientTransaction() != c.inviteTx) return;
        // 100 Trying returns before provisional is set, so only a 101-199 answer lets hangupCall
        // send CANCEL at once.
        if (code == Response.TRYING) return;
        if (code < 200) {
            c.provisional = true;
            // A hangup requested before any provisional answer is carried out now, and the call
            // stays in its state until the 487 or the hangup timer ends it.
            if (c.cancelPending) {
                c.cancelPending = false;
                sendCancel(c);
                return;
            }
            if (c.session.isAfterEnded()) return;
            c.session.setCallState(SipCallSession.InvState.EARLY);
            c.session.setLastStatus(code, r.getReasonPhrase());
            uaReceiver.onCallState(new SipCallSession(c.session), c.profile);
            return;
        }
        if (code < 300) {
            Dialog d = evt.getDialog() != null ? evt.getDialog() : c.inviteTx.getDialog();
            c.dialog = d;
            // A 2xx for a call already CONFIRMED is not handled again.
            if (c.session.getCallState() == SipCallSession.InvState.CONFIRMED) return;
            d.sendAck(d.createAck(cseq.getSeqNumber()));
            // The call was hung up locally before this answer arrived, so the answered dialog is
            // closed with BYE. If the call was already ended nothing more is reported; otherwise
            // the end status becomes 487, reported when the BYE completes or the hangup timer
            // fires.
            if (c.hangingUp || c.session.isAfterEnded()) {
                // answered while we hung up: close it at once
                boolean ended = c.session.isAfterEnded();
                c.cancelPending = false;
                sendBye(c);
                if (ended) return;
                c.endCode = Response.REQUEST_TERMINATED;
                c.endReason = "Request Terminated";
                return;
            }
            c.session.setCallState(SipCallSession.InvState.CONFIRMED);
            c.session.setConnectStart(System.currentTimeMillis());
            c.session.setLastStatus(code, r.getReasonPhrase());
            ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
            c.session.setRemoteContact(contactString(to.getAddress()));
            uaReceiver.onCallState(new SipCallSession(c.session), c.profile);
            return;
        }
        // Up to two challenges, and none once a hangup started. The retried INVITE gets a new
        // transaction and dialog, and provisional is reset because a CANCEL must now wait for an
        // answer to the new transaction.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && !c.hangingUp && c.challenges++ < 2) {
            ClientTransaction tx = authHelper.handleChallenge(r, evt.getClientTransaction(), sipProvider, 5, true);
            c.inviteTx = tx;
            c.provisional = false;
            c.dialog = tx.getDialog();
            tx.sendRequest();
            return;
        }
        // Any other final failure (4xx-6xx, or a third challenge) ends the call with the server's
        // status and reason.
        endCall(c, code, r.getReasonPhrase());
    }

    /** Engine thread: CANCEL before answer, BYE after, a final answer to an unanswered incoming call. */
    private void hangupCall(final Call c, int code) {
        int state = c.session.getCallState();
        // An incoming call not yet answered is refused with the given code when it is 300 or more,
        // else 603 Decline: hangup(id, 486) sends 486 Busy Here and hangup(id, 0) sends 603. It
        // ends at once since no further answer is awaited.
        if (c.session.isIncoming() && state != SipCallSession.InvState.CONFIRMED
                && state != SipCallSession.InvState.CONNECTING) {
            int status = code >= 300 ? code : Response.DECLINE;
            try {
                c.serverTx.sendResponse(response(status, c.invite, c.localTag, null, null));
            } catch (Exception e) {
                Log.w(THIS_FILE, "Cannot reject call: " + e.getMessage());
            }
            endCall(c, status, reason(status));
            return;
        }
        // A second hangup while a CANCEL or BYE is pending does nothing.
        if (c.hangingUp) return;
        c.hangingUp = true;
        try {
            // A CONNECTING call (answered, ACK not yet received) is also ended with BYE.
            if (state == SipCallSession.InvState.CONFIRMED || state == SipCallSession.InvState.CONNECTING) {
                c.endCode = Response.OK;
                c.endReason = "Normal call clearing";
                sendBye(c);
            } else {
                c.endCode = Response.REQUEST_TERMINATED;
                c.endReason = "Request Terminated";
                if (c.provisional) {
                    sendCancel(c);
                } else {
                    c.cancelPending = true;
                }
            }
        } catch (Exception e) {
            Log.w(THIS_FILE, "Hang-up request failed: " + e.getMessage());
            endCall(c, c.endCode, c.endReason);
            return;
        }
        // If the BYE or CANCEL gets no answer, the call still ends after the configured hangup
        // timeout, or after 3000 ms when that is 0 or less.
        int timeout = cfg.getHangupTimeout();
        c.hangupTimer = schedule(new Runnable() {
            @Override
            public void run() {
                endCall(c, c.endCode, c.endReason);
            }
        }, timeout > 0 ? timeout : 3000);
    }

    private void sendCancel(Call c) throws Exception {
        // The CANCEL's own 200 matches no branch in onCallResponse; the call ends when the
        // INVITE's 487 arrives or the hangup timer fires.
        Request cancel = c.inviteTx.createCancel();
        sipProvider.getNewClientTransaction(cancel).sendRequest();
    }

    private void sendBye(Call c) throws Exception {
        // The BYE is sent in the call's dialog; its final answer or timeout ends the call through
        // onCallResponse or onTimeout.
        Request bye = c.dialog.createRequest(Request.BYE);
        ClientTransaction tx = sipProvider.getNewClientTransaction(bye);
        c.dialog.sendRequest(tx);
    }

    /** Engine thread: the call has ended; the receiver writes its log and tells the phone. */
    private void endCall(Call c, int code, String reason) {
        // Only the first end counts; later answers, timers and timeouts find the call ended and
        // return. Playback and recording are closed here, and the Call stays listed and mapped
        // until pruneEndedCalls.
        if (c.session.isAfterEnded()) return;
        cancel(c.hangupTimer);
        closeMedia(c, true, true);
        c.session.setLastStatus(code, reason);
        c.session.setCallState(SipCallSession.InvState.DISCONNECTED);
        Log.d(THIS_FILE, "Call " + c.session.getCallId() + " ended: " + code + " " + reason);
        uaReceiver.onCallState(new SipCallSession(c.session), c.profile);
    }

    /** Engine thread: ended calls stay listed until the next call starts. */
    private void pruneEndedCalls() {
        // The iterator is used under the calls lock because getCalls reads the map from other
        // threads. Dropping the Call-ID mapping means later messages of an ended call no longer
        // find it.
        synchronized (calls) {
            Iterator<Call> it = calls.values().iterator();
            while (it.hasNext()) {
                Call c = it.next();
                if (c.session.isAfterEnded()) {
                    it.remove();
                    if (c.callIdHdr != null) byCallId.remove(c.callIdHdr);
                }
            }
        }
    }

    //***** IN-CALL REQUESTS AND MEDIA

    /** Runs the task on the engine thread when the call is up. */
    private void inCall(final int callId, final String what, final CallTask task) {
        post(new Runnable() {
            @Override
            public void run() {
                Call c = calls.get(callId);
                // Only a CONFIRMED call accepts in-call requests; a call still CONNECTING or
                // ringing is reported as not in progress and the task is skipped.
                if (c == null || c.session.getCallState() != SipCallSession.InvState.CONFIRMED) {
                    Log.w(THIS_FILE, what + ": no call " + callId + " in progress");
                    return;
                }
                try {
                    task.run(c);
                } catch (Exception e) {
                    Log.e(THIS_FILE, what + " failed on call " + callId, e);
                }
            }
        });
    }

    /**
     * Re-INVITE the call: hold offers sendonly, retrieve (false) sendrecv, null keeps the direction.
     * The outcome comes as the call's media state.
     */
    public void reinvite(int callId, final Boolean hold) {
        inCall(callId, "re-INVITE", new CallTask() {
            @Override
            public void run(Call c) throws Exception {
                // Only one re-INVITE at a time; a request made while one is pending is dropped.
                if (c.reinviteTx != null) return;
                // A null hold re-offers the current local direction, such as to refresh the
                // session without changing hold.
                c.holdPending = hold == null ? c.localHold : hold;
                Request r = c.dialog.createRequest(Request.INVITE);
                r.setHeader(contactHeader(c.profile));
                r.setContent(sdp(c.session.getCallId(), audioCodecs(), c.holdPending ? "sendonly" : "sendrecv"),
                        headerFactory.createContentTypeHeader("application", "sdp"));
                c.reinviteTx = sipProvider.getNewClientTransaction(r);
                c.dialog.sendRequest(c.reinviteTx);
            }
        });
    }

    /** REFER the far end to the destination; the NOTIFYs of its progress come as transfer states. */
    public void xfer(int callId, final String destination) {
        inCall(callId, "REFER", new CallTask() {
            @Override
            public void run(Call c) throws Exception {
                // The REFER goes inside the call's dialog; Refer-To uses target(), so a bare
                // number is placed in the account's domain.
                Request r = c.dialog.createRequest(Request.REFER);
                r.setHeader(contactHeader(c.profile));
                r.addHeader(headerFactory.createReferToHeader(addressFactory.createAddress(target(destination, c.profile))));
                c.dialog.sendRequest(sipProvider.getNewClientTransaction(r));
            }
        });
    }

    /**
     * Send a DTMF digit in an INFO (application/dtmf-relay).
     * @param keyCode the KeyEvent code of 0-9, *, #, A-D or F (flash)
     * @return 0, or -1 when the key is no DTMF digit
     */
    public int sendDtmf(int callId, int keyCode) {
        final String signal;
        // Android numbers KEYCODE_0 through KEYCODE_9, KEYCODE_STAR and KEYCODE_POUND
        // consecutively, so the offset indexes the string: KEYCODE_5 gives "5" and KEYCODE_POUND
        // gives index 11, "#".
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_POUND) {
            signal = String.valueOf("0123456789*#".charAt(keyCode - KeyEvent.KEYCODE_0));
        } else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_D) {
            // The letter keys are consecutive as well: KEYCODE_C is two past KEYCODE_A and gives
            // 'C'.
            signal = String.valueOf((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
        } else if (keyCode == KeyEvent.KEYCODE_F) {
            // F (flash) is sent as Signal=16.
            signal = "16";
        } else {
            return -1;
        }
        inCall(callId, "INFO", new CallTask() {
            @Override
            public void run(Call c) throws Exception {
                Request r = c.dialog.createRequest(Request.INFO);
                r.setContent("Signal=" + signal + "\r\nDuration=160\r\n",
                        headerFactory.createContentTypeHeader("application", "dtmf-relay"));
                c.dialog.sendRequest(sipProvider.getNewClientTransaction(r));
            }
        });
        // Returns 0 once the key maps to a digit; whether a confirmed call exists is checked later
        // on the engine thread, and a failure there is only logged.
        return 0;
    }

    /** Engine thread: the hold state of the call, either side, for the phone and the media engine. */
    private void mediaState(Call c) {
        // Local hold is reported ahead of remote hold when both sides hold.
        int state = MEDIA_ACTIVE;
        if (c.localHold) {
            state = MEDIA_LOCAL_HOLD;
        } else if (c.remoteHold) {
            state = MEDIA_REMOTE_HOLD;
        }
        uaReceiver.onMediaState(c.session.getCallId(), state);
    }

    /** Play a WAV file in the call on the media engine; the phone hears of its end. */
    public void playWaveFile(final String path, int callId) {
        inCall(callId, "play " + path, new CallTask() {
            @Override
            public void run(final Call c) throws Exception {
                // Any playback already bound to the call is stopped first, so a new file replaces
                // it.
                closeMedia(c, true, false);
                int[] id = new int[1];
                int status = pjsua.player_create(path, id);
                if (status != 0) throw new Exception(pjStrToString(pjsua.get_error_message(status)));
                // The end timer is armed with the player's duration as a delay in milliseconds. It
                // does nothing if another playback or a stop has replaced this player by then, so
                // onPlayFinished is reported only for the playback that ran out.
                final int player = c.player = id[0];
                c.playEnd = schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (c.player != player) return;
                        closeMedia(c, true, false);
                        uaReceiver.onPlayFinished(c.session.getCallId());
                    }
                }, pjsua.player_get_duration(player));
            }
        });
    }

    /** Record the call into a WAV file on the media engine, until stopped or the call ends. */
    public void startRecording(int callId, final String path) {
        inCall(callId, "record " + path, new CallTask() {
            @Override
            public void run(Call c) throws Exception {
                // A call records into one file at a time; starting again while recording is
                // ignored.
                if (c.recorder >= 0) return;
                int[] id = new int[1];
                int status = pjsua.recorder_create(path, id);
                if (status != 0) throw new Exception(pjStrToString(pjsua.get_error_message(status)));
                c.recorder = id[0];
            }
        });
    }

    /** Stop the call's playback (player true) or recording. */
    public void stopMedia(final int callId, final boolean player) {
        post(new Runnable() {
            @Override
            public void run() {
                Call c = calls.get(callId);
                // player true stops only the playback, false only the recording; it works on any
                // listed call, ended or not.
                if (c != null) closeMedia(c, player, !player);
            }
        });
    }

    /**
     * Resets the ids to -1 so a second close does nothing; cancelling playEnd keeps onPlayFinished
     * from firing after a stop.
     */
    private static void closeMedia(Call c, boolean player, boolean recorder) {
        if (player && c.player >= 0) {
            cancel(c.playEnd);
            pjsua.player_destroy(c.player);
            c.player = -1;
        }
        if (recorder && c.recorder >= 0) {
            pjsua.recorder_destroy(c.recorder);
            c.recorder = -1;
        }
    }

    //***** MESSAGES AND PRESENCE

    /** Send a text MESSAGE: stored at once as queued, its status follows the answer. */
    public void sendMessage(final String destination, final String text, final long accountId) {
        // The message is stored through onMessageSending before anything is sent, and the returned
        // id comes back with the final status in onPagerStatus. A failure to build or send is
        // reported as 500; without the account nothing is stored.
        post(new Runnable() {
            @Override
            public void run() {
                SipProfile p = loadAccount(accountId);
                if (p == null) return;
                Out o = new Out(Request.MESSAGE, p);
                String to = target(destination, p);
                o.messageId = uaReceiver.onMessageSending(p, to, text);
                try {
                    Request r = request(o, to);
                    r.setContent(text, headerFactory.createContentTypeHeader("text", "plain"));
                    send(o, r);
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Cannot send MESSAGE to " + to, e);
                    outDone(o, Response.SERVER_INTERNAL_ERROR, "Internal error", null);
                }
            }
        });
    }

    /** SUBSCRIBE from the default account to the presence of a buddy; its NOTIFYs come as buddy states. */
    public void addBuddy(final String uri) {
        post(new Runnable() {
            @Override
            public void run() {
                List<SipProfile> all = loadAccounts();
                // Subscribes from the first stored account; with no accounts, or when the same URI
                // string is already subscribed, nothing is sent.
                if (all.isEmpty() || buddies.containsKey(uri)) return;
                Out b = new Out(Request.SUBSCRIBE, all.get(0));
                b.uri = uri;
                buddies.put(uri, b);
                subscribe(b, 3600);
            }
        });
    }

    /** End the subscription to a buddy (SUBSCRIBE with Expires 0). */
    public void removeBuddy(final String uri) {
        post(new Runnable() {
            @Override
            public void run() {
                // The buddy is forgotten at once and marked removed, then unsubscribed with
                // Expires 0, inside its dialog when one was set up.
                Out b = buddies.remove(uri);
                if (b == null) return;
                b.removed = true;
                subscribe(b, 0);
            }
        });
    }

    private void subscribe(Out b, int expires) {
        try {
            // Once the first SUBSCRIBE was accepted, later ones go inside its dialog; before that,
            // a new out-of-dialog request is built.
            Request r = b.dialog != null ? b.dialog.createRequest(Request.SUBSCRIBE) : request(b, target(b.uri, b.profile));
            r.addHeader(headerFactory.createEventHeader("presence"));
            r.addHeader(headerFactory.createExpiresHeader(expires));
            r.addHeader(headerFactory.createAcceptHeader("application", "pidf+xml"));
            send(b, r);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Cannot SUBSCRIBE to " + b.uri, e);
        }
    }

    /** PUBLISH the account's presence: a PIDF document with the note, busy and away as RPID activities. */
    public void setPresence(final int status, final String note, final long accountId) {
        post(new Runnable() {
            @Override
            public void run() {
                SipProfile p = loadAccount(accountId);
                if (p == null) return;
                Out o = new Out(Request.PUBLISH, p);
                // The entity is the account's own URI, and the PUBLISH is also addressed to it.
                String own = SipUri.parseSipContact(p.acc_id).getUri();
                String activity = null;
                // status is a PresenceStatus ordinal: OFFLINE publishes basic closed and every
                // other value open, with BUSY and AWAY added as RPID activities. For example, AWAY
                // with note "Back soon" gives open, that note and <rpid:away/>.
                if (status == SipManager.PresenceStatus.BUSY.ordinal()) {
                    activity = "busy";
                } else if (status == SipManager.PresenceStatus.AWAY.ordinal()) {
                    activity = "away";
                }
                String pidf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\""
                        + " xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\""
                        + " entity=\"" + own + "\">\n<tuple id=\"welrivel\"><status><basic>"
                        + (status == SipManager.PresenceStatus.OFFLINE.ordinal() ? "closed" : "open") + "</basic></status>"
                        + (TextUtils.isEmpty(note) ? "" : "<note>" + TextUtils.htmlEncode(note) + "</note>") + "</tuple>\n"
                        + (activity == null ? "" : "<dm:person id=\"p\"><rpid:activities><rpid:" + activity
                        + "/></rpid:activities></dm:person>\n") + "</presence>";
                try {
                    Request r = request(o, own);
                    r.addHeader(headerFactory.createEventHeader("presence"));
                    r.addHeader(headerFactory.createExpiresHeader(3600));
                    r.setContent(pidf, headerFactory.createContentTypeHeader("application", "pidf+xml"));
                    send(o, r);
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Cannot PUBLISH presence of " + own, e);
                }
            }
        });
    }

    /** The presence (a SipManager.PresenceStatus ordinal) a PIDF document tells. */
    private static int presenceOf(String pidf) {
        // Lowercasing and stripping whitespace lets "<basic> Closed </basic>" match. The checks
        // run in order, so closed beats busy, busy beats away, and away beats open: a document
        // with basic open and rpid:away gives AWAY.
        String x = pidf.toLowerCase(Locale.US).replaceAll("\\s", "");
        SipManager.PresenceStatus s = SipManager.PresenceStatus.UNKNOWN;
        if (x.contains(">closed<")) {
            s = SipManager.PresenceStatus.OFFLINE;
        } else if (x.contains(":busy")) {
            s = SipManager.PresenceStatus.BUSY;
        } else if (x.contains(":away")) {
            s = SipManager.PresenceStatus.AWAY;
        } else if (x.contains(">open<")) {
            s = SipManager.PresenceStatus.ONLINE;
        }
        return s.ordinal();
    }

    /** A request of o's method out of any dialog, from o's account to the target URI. */
    private Request request(Out o, String target) throws Exception {
        Address to = addressFactory.createAddress(target);
        // Mapping the Call-ID here routes the answer, any challenge and any NOTIFYs to o; outDone
        // removes the entry.
        byCallId.put(o.callIdHdr, o);
        // Each request out of a dialog starts at CSeq 1 with a new From tag and carries a Contact
        // at this device's address.
        Request r = messageFactory.createRequest(to.getURI(), o.method, headerFactory.createCallIdHeader(o.callIdHdr),
                headerFactory.createCSeqHeader(1L, o.method), headerFactory.createFromHeader(accountAddress(o.profile), newTag()),
                headerFactory.createToHeader(to, null), via(o.profile), headerFactory.createMaxForwardsHeader(70));
        r.addHeader(contactHeader(o.profile));
        return r;
    }

    /**
     * Inside a dialog the dialog sends it, keeping its route and CSeq; otherwise the transaction
     * sends it directly.
     */
    private static void send(Out o, Request r) throws Exception {
        ClientTransaction tx = sipProvider.getNewClientTransaction(r);
        if (o.dialog != null) {
            o.dialog.sendRequest(tx);
        } else {
            tx.sendRequest();
        }
    }

    private void onOutResponse(Out o, ResponseEvent evt) throws Exception {
        Response r = evt.getResponse();
        int code = r.getStatusCode();
        // Provisional answers, and answers the stack matched to no transaction, are skipped.
        if (code < 200 || evt.getClientTransaction() == null) return;
        // Up to two challenges; the retry's transaction is not stored because its answer still
        // finds o by Call-ID.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && o.challenges++ < 2) {
            authHelper.handleChallenge(r, evt.getClientTransaction(), sipProvider, 5, true).sendRequest();
            return;
        }
        // Reset so the next request of the same Out, such as an un-SUBSCRIBE, has its own two
        // retries.
        o.challenges = 0;
        // Only the first successful answer sets the dialog; for a SUBSCRIBE, later SUBSCRIBEs and
        // the un-SUBSCRIBE use it.
        if (o.dialog == null && code < 300) {
            o.dialog = evt.getDialog() != null ? evt.getDialog() : evt.getClientTransaction().getDialog();
        }
        outDone(o, code, r.getReasonPhrase(), evt);
    }

    /** Engine thread: the final answer to a MESSAGE, SUBSCRIBE or PUBLISH. */
    private void outDone(Out o, int code, String reason, ResponseEvent evt) {
        Log.d(THIS_FILE, o.method + " " + (o.uri != null ? o.uri : "") + ": " + code + " " + reason);
        // An accepted SUBSCRIBE for a buddy still wanted stays mapped so its NOTIFYs keep
        // arriving. Every other final answer unmaps the Out: a MESSAGE reports its status, a
        // failed subscription forgets the buddy and reports UNKNOWN, and a PUBLISH or removed
        // buddy reports nothing.
        if (Request.SUBSCRIBE.equals(o.method) && code < 300 && !o.removed) return;
        byCallId.remove(o.callIdHdr);
        if (Request.MESSAGE.equals(o.method)) {
            uaReceiver.onPagerStatus(o.messageId, code);
        } else if (Request.SUBSCRIBE.equals(o.method) && !o.removed) {
            buddies.remove(o.uri);
            uaReceiver.onBuddyState(o.uri, SipManager.PresenceStatus.UNKNOWN.ordinal(), reason);
        }
    }

    /** Engine thread: a MESSAGE, INFO or NOTIFY (answered 200) told to the phone. */
    private void received(Request req, Object o) {
        String body = content(req);
        ContentTypeHeader ct = (ContentTypeHeader) req.getHeader(ContentTypeHeader.NAME);
        // A request without Content-Type is treated as text/plain.
        String type = ct == null ? "text/plain" : ct.getContentType() + "/" + ct.getContentSubType();
        EventHeader ev = (EventHeader) req.getHeader(EventHeader.NAME);
        String event = ev == null ? "" : ev.getEventType();
        // Requests that belong to no call, such as a MESSAGE or MWI NOTIFY, get INVALID_CALL_ID.
        int callId = o instanceof Call ? ((Call) o).session.getCallId() : SipCallSession.INVALID_CALL_ID;
        if (Request.MESSAGE.equals(req.getMethod())) {
            SipProfile p = accountFor(req);
            Address from = ((FromHeader) req.getHeader(FromHeader.NAME)).getAddress();
            // The sender is passed both as its bare URI in angle brackets and as a display-name
            // contact string; it is delivered to the account addressed, or the default one.
            if (p != null) uaReceiver.onPager(p, "<" + from.getURI() + ">", contactString(from), body, type);
        } else if (o instanceof Call && Request.INFO.equals(req.getMethod()) && type.startsWith("application/dtmf")) {
            // application/dtmf-relay "Signal=5", or application/dtmf "5"
            String s = body.trim();
            // Only the first character after "signal=" is reported: "Signal=5\r\nDuration=160"
            // becomes "5\r\nDuration=160" after the cut and trim, and gives '5'.
            int i = s.toLowerCase(Locale.US).indexOf("signal=");
            if (i >= 0) s = s.substring(i + 7).trim();
            if (s.length() > 0) uaReceiver.onDtmf(callId, s.charAt(0));
        } else if (o instanceof Call && "refer".equals(event)) {
            // message/sipfrag: "SIP/2.0 200 OK"
            String[] status = body.trim().split("\r?\n")[0].split(" ", 3);
            if (status.length > 1) uaReceiver.onTransferStatus(callId, Integer.parseInt(status[1]), status.length > 2 ? status[2] : "");
        } else if (o instanceof Out && "presence".equals(event)) {
            Out b = (Out) o;
            // Presence NOTIFYs are reported with the parsed status and the raw PIDF body, unless
            // the buddy was removed.
            if (!b.removed) uaReceiver.onBuddyState(b.uri, presenceOf(body), body);
        } else if ("message-summary".equals(event)) {
            SipProfile p = accountFor(req);
            // Message-waiting NOTIFYs go to the addressed account with their content type and body
            // as received.
            if (p != null) uaReceiver.onMwi(p.id, type, body);
        }
    }

    /** The SIP URI of a destination (number, user@domain or URI), in the account's domain when it names none. */
    private static String target(String destination, SipProfile p) {
        // Like startCall's parsing, a destination without a domain gets the account's SIP domain.
        SipUri.ParsedSipContactInfos t = SipUri.parseSipContact(destination);
        if (t.domain.length() == 0) t.domain = p.getSipDomain();
        return t.getUri();
    }

    //***** INCOMING REQUESTS

    private void onRequest(RequestEvent evt) throws Exception {
        Request req = evt.getRequest();
        String method = req.getMethod();
        // Incoming requests are matched to known records by Call-ID; a request from an unknown
        // Call-ID has o null.
        Object o = byCallId.get(callIdOf(req));
        Call c = o instanceof Call ? (Call) o : null;
        // An ACK gets no response and no server transaction. When it belongs to an answered
        // incoming call, the call moves from CONNECTING to CONFIRMED and the connect time starts.
        if (Request.ACK.equals(method)) {
            if (c != null && c.session.getCallState() == SipCallSession.InvState.CONNECTING) {
                c.session.setCallState(SipCallSession.InvState.CONFIRMED);
                c.session.setConnectStart(System.currentTimeMillis());
                uaReceiver.onCallState(new SipCallSession(c.session), c.profile);
            }
            return;
        }
        ServerTransaction st = evt.getServerTransaction();
        // The stack gives no server transaction for a request it has not matched; creating one
        // fails when the request retransmits one already being handled, and that copy is dropped.
        if (st == null) {
            try {
                st = sipProvider.getNewServerTransaction(req);
            } catch (Exception e) {
                Log.d(THIS_FILE, "Request retransmission ignored: " + method);
                return;
            }
        }
        if (Request.INVITE.equals(method)) {
            // An INVITE with an unknown Call-ID is a new incoming call; one matching an existing
            // call is a re-INVITE.
            if (c == null) {
                incomingCall(req, st);
            } else {
                // re-INVITE in the dialog: the far end holds with sendonly or inactive
                String offer = content(req);
                // sendonly or inactive in the far end's offer means it holds the call. The answer
                // mirrors the direction through sdpAnswer, and the new hold state is reported.
                c.remoteHold = offer.contains("a=sendonly") || offer.contains("a=inactive");
                st.sendResponse(response(Response.OK, req, null, c.profile, sdpAnswer(offer, c.session.getCallId())));
                mediaState(c);
            }
        } else if (Request.BYE.equals(method)) {
            // A BYE is answered 200 even when it matches no call; a known call ends as normal
            // clearing.
            st.sendResponse(messageFactory.createResponse(Response.OK, req));
            if (c != null) endCall(c, Response.OK, "Normal call clearing");
        } else if (Request.CANCEL.equals(method)) {
            st.sendResponse(messageFactory.createResponse(Response.OK, req));
            // A CANCEL is answered 200 first, then the pending INVITE gets 487 and the call ends,
            // but only while an incoming call is not yet confirmed.
            if (c != null && c.session.isIncoming() && c.session.isBeforeConfirmed()) {
                c.serverTx.sendResponse(response(Response.REQUEST_TERMINATED, c.invite, c.localTag, null, null));
                endCall(c, Response.REQUEST_TERMINATED, "Request Terminated");
            }
        } else if (Request.OPTIONS.equals(method) || Request.MESSAGE.equals(method)
                || Request.INFO.equals(method) || Request.NOTIFY.equals(method)) {
            // These four are answered 200 before anything else; all but OPTIONS are then passed to
            // received().
            st.sendResponse(messageFactory.createResponse(Response.OK, req));
            if (!Request.OPTIONS.equals(method)) received(req, o);
        } else {
            // Any other method gets 501 Not Implemented.
            st.sendResponse(messageFactory.createResponse(Response.NOT_IMPLEMENTED, req));
        }
    }

    private void incomingCall(Request req, ServerTransaction st) throws Exception {
        SipProfile account = accountFor(req);
        // accountFor falls back to the first account, so this 404 is sent only when no account is
        // stored.
        if (account == null) {
            st.sendResponse(messageFactory.createResponse(Response.NOT_FOUND, req));
            return;
        }
        pruneEndedCalls();
        Call c = new Call();
        int callId = nextCallId.getAndIncrement();
        c.profile = account;
        c.callIdHdr = callIdOf(req);
        c.serverTx = st;
        c.invite = req;
        // The same local tag goes on the 180, the final answer and any rejection, so every
        // response to this INVITE carries the same To tag.
        c.localTag = newTag();
        c.session.setCallId(callId);
        c.session.setIncoming(true);
        c.session.setAccId(account.id);
        c.session.setCallStart(System.currentTimeMillis());
        c.session.setCallState(SipCallSession.InvState.INCOMING);
        c.session.setRemoteContact(contactString(((FromHeader) req.getHeader(FromHeader.NAME)).getAddress()));
        calls.put(callId, c);
        byCallId.put(c.callIdHdr, c);
        // 180 Ringing goes out at once with a Contact; the dialog is read after it, once the
        // tagged response has created it.
        st.sendResponse(response(Response.RINGING, req, c.localTag, account, null));
        c.dialog = st.getDialog();
        Log.d(THIS_FILE, "Incoming call " + callId + " from " + c.session.getRemoteContact());
        uaReceiver.onIncomingCall(new SipCallSession(c.session));
    }

    /** The account whose user the request is addressed to, else the first (default) account. */
    private SipProfile accountFor(Request req) {
        // The request URI's user part is compared with each account's SIP user name; if none
        // matches, or there is no SIP URI, the first account is used. For an INVITE to
        // sip:200@host with accounts 100 and 200, the second is chosen.
        List<SipProfile> all = loadAccounts();
        if (all.isEmpty()) return null;
        URI uri = req.getRequestURI();
        if (uri instanceof SipURI) {
            String user = ((SipURI) uri).getUser();
            for (SipProfile p : all) {
                if (user != null && user.equals(p.getSipUserName())) return p;
            }
        }
        return all.get(0);
    }

    private void onTimeout(TimeoutEvent evt) {
        // Server-side timeouts are not handled; only requests this engine sent matter here.
        if (evt.isServerTransaction()) return;
        ClientTransaction tx = evt.getClientTransaction();
        Object o = byCallId.get(callIdOf(tx.getRequest()));
        if (o instanceof Account) {
            Account a = (Account) o;
            // Only the current REGISTER's timeout counts; a superseded transaction timing out is
            // ignored.
            if (a.tx == tx) {
                a.tx = null;
                registrationDone(a, Response.REQUEST_TIMEOUT, "Request Timeout", -1);
            }
        } else if (o instanceof Call) {
            Call c = (Call) o;
            String method = tx.getRequest().getMethod();
            // An INVITE timeout ends the call with 408. A BYE timeout ends it with the status
            // stored at hangup. A re-INVITE timeout clears the pending request and reports the
            // media state unchanged.
            if (Request.INVITE.equals(method) && tx == c.inviteTx) {
                endCall(c, Response.REQUEST_TIMEOUT, "Request Timeout");
            } else if (Request.BYE.equals(method)) {
                endCall(c, c.endCode, c.endReason);
            } else if (tx == c.reinviteTx) {
                c.reinviteTx = null;
                mediaState(c);
            }
        } else if (o instanceof Out) {
            // Handled like a 408 answer: a MESSAGE is reported failed and an active subscription
            // is forgotten.
            outDone((Out) o, Response.REQUEST_TIMEOUT, "Request Timeout", null);
        }
    }

    //***** MESSAGES

    private static String callIdOf(javax.sip.message.Message m) {
        CallIdHeader h = (CallIdHeader) m.getHeader(CallIdHeader.NAME);
        // A message without Call-ID gives "", so lookups in byCallId get a string key.
        return h == null ? "" : h.getCallId();
    }

    /** "Name" &lt;uri&gt;, or &lt;uri&gt; without display name. */
    private static String contactString(Address a) {
        String name = a.getDisplayName();
        String uri = "<" + a.getURI().toString() + ">";
        return name == null || name.length() == 0 ? uri : "\"" + name + "\" " + uri;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String newTag() {
        // Keeps the low 40 bits of a random long as lowercase hex, so a tag has at most 10 digits;
        // leading zeros are dropped.
        return Long.toHexString(random.nextLong() & 0xffffffffffL);
    }

    private static List<ViaHeader> via(SipProfile p) throws Exception {
        List<ViaHeader> list = new ArrayList<ViaHeader>();
        // One UDP Via with this device's address on the route to the account's registrar and the
        // stack's listening port.
        list.add(headerFactory.createViaHeader(localAddress(p), listeningPoint.getPort(), ListeningPoint.UDP, null));
        return list;
    }

    /**
     * This device's address on the route to p's registrar (the local end of a UDP socket connected to it);
     * the stack's own Vias (ACK, BYE, in-dialog requests) are sent by it too.
     */
    private static String localAddress(SipProfile p) throws Exception {
        SipUri.ParsedSipUriInfos reg = SipUri.parseSipUri(p.reg_uri);
        DatagramSocket s = new DatagramSocket();
        try {
            // Connecting a UDP socket sends nothing; it only makes the system pick the route and
            // the local address it would use. The registrar host is resolved by name here.
            s.connect(InetAddress.getByName(reg.host), reg.port);
            localAddress = s.getLocalAddress().getHostAddress();
        } finally {
            s.close();
        }
        // sent-by is updated with every call, so the Vias the stack builds itself follow the
        // latest address. The static field also feeds sdp(), which reads whatever address was
        // computed last.
        listeningPoint.setSentBy(localAddress + ":" + listeningPoint.getPort());
        return localAddress;
    }

    private static Address accountAddress(SipProfile p) throws Exception {
        SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(p.acc_id);
        // Built as sip:user@domain from the account id; the display name is added only when the
        // profile has a non-empty one.
        Address a = addressFactory.createAddress("sip:" + infos.userName + "@" + infos.domain);
        if (p.display_name != null && p.display_name.length() > 0) a.setDisplayName(p.display_name);
        return a;
    }

    private static ContactHeader contactHeader(SipProfile p) throws Exception {
        // The Contact uses the account's SIP user name at the current local address and the
        // listening port, recomputed each time in case the route changed.
        SipURI uri = addressFactory.createSipURI(p.getSipUserName(), localAddress(p));
        uri.setPort(listeningPoint.getPort());
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    private static Response response(int code, Request req, String toTag, SipProfile contactOf, String sdp) throws Exception {
        Response resp = messageFactory.createResponse(code, req);
        ToHeader to = (ToHeader) resp.getHeader(ToHeader.NAME);
        // The To tag is set only when the request had none; in-dialog requests already carry one.
        // Rejections pass a null profile and get no Contact.
        if (toTag != null && to.getTag() == null) to.setTag(toTag);
        if (contactOf != null) resp.addHeader(contactHeader(contactOf));
        if (sdp != null) resp.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
        return resp;
    }

    private static String reason(int code) {
        switch (code) {
            case Response.BUSY_HERE: return "Busy Here";
            case Response.REQUEST_TERMINATED: return "Request Terminated";
            case Response.DECLINE: return "Decline";
            // Codes without a fixed phrase map to "OK" below 300 and "Call ended" otherwise.
            default: return code < 300 ? "OK" : "Call ended";
        }
    }

    private static String content(Request r) {
        byte[] raw = r.getRawContent();
        // The body is decoded with the platform's default charset; a request without body gives
        // "".
        return raw == null ? "" : new String(raw);
    }

    //***** SDP (no media engine: the offer describes audio that is never sent)

    private static int staticPayloadType(String name) {
        // The fixed RTP/AVP payload numbers for well-known codecs, matched by case-insensitive
        // prefix; -1 sends a codec to the dynamic range in sdp().
        String n = name.toUpperCase(Locale.US);
        if (n.startsWith("PCMU/")) return 0;
        if (n.startsWith("GSM/")) return 3;
        if (n.startsWith("G723/")) return 4;
        if (n.startsWith("PCMA/")) return 8;
        if (n.startsWith("G722/")) return 9;
        if (n.startsWith("G729/")) return 18;
        return -1;
    }

    /** Enabled audio codecs by priority, as rtpmap names (e.g. "PCMU/8000"). */
    private List<String> audioCodecs() {
        List<Codec> list = new ArrayList<Codec>();
        for (Codec codec : Codec.values()) {
            if (codec.getName().indexOf('/') < 0) continue; // video
            // A codec counts only with a priority above 0, as 0 means disabled.
            if (cfg.getCodecPriority(codec) > 0) list.add(codec);
        }
        Collections.sort(list, new java.util.Comparator<Codec>() {
            @Override
            public int compare(Codec a, Codec b) {
                // Sorted by descending priority: PCMA at 200 comes before PCMU at 100.
                return cfg.getCodecPriority(b) - cfg.getCodecPriority(a);
            }
        });
        List<String> names = new ArrayList<String>();
        for (Codec codec : list) {
            String n = codec.getName();
            // A trailing channel count of 1 is dropped, so "PCMU/8000/1" becomes "PCMU/8000".
            names.add(n.endsWith("/1") ? n.substring(0, n.length() - 2) : n);
        }
        // With every audio codec disabled, PCMU/8000 is still offered so the SDP always lists a
        // codec.
        if (names.isEmpty()) names.add("PCMU/8000");
        return names;
    }

    private String sdp(int callId, List<String> codecs, String direction) {
        // Session id and version are both the current time in seconds.
        long session = System.currentTimeMillis() / 1000;
        StringBuilder m = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        // Codecs without a static number get 96, 97 and so on in list order: PCMA/8000,
        // speex/16000, PCMU/8000 give the format list 8 96 0, then 101.
        int dynamic = 96;
        for (String name : codecs) {
            int pt = staticPayloadType(name);
            if (pt < 0) pt = dynamic++;
            m.append(' ').append(pt);
            maps.append("a=rtpmap:").append(pt).append(' ').append(name).append("\r\n");
        }
        // Payload 101 is telephone-event with events 0-15, appended after the audio codecs in
        // every offer and answer.
        m.append(" 101");
        maps.append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n");
        // Uses the address last computed by localAddress(), so callers build a Via or Contact for
        // the account before the SDP to get the matching address.
        String ip = localAddress;
        return "v=0\r\n"
                + "o=- " + session + " " + session + " IN IP4 " + ip + "\r\n"
                + "s=welrivel\r\n"
                + "c=IN IP4 " + ip + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + (40000 + 2 * (callId % 10000)) + " RTP/AVP" + m + "\r\n"
                + maps
                + "a=" + direction + "\r\n";
    }

    private String sdpOffer(int callId) {
        return sdp(callId, audioCodecs(), "sendrecv");
    }

    /** Our codecs that the offer holds too (all of ours when it holds none or no offer came). */
    private String sdpAnswer(String offer, int callId) {
        // Only the last m=audio line of the offer is read, and its fields from the fourth on are
        // the payload numbers. One of our codecs is kept when its static number is listed or its
        // rtpmap name follows a space anywhere in the offer. For an offer listing 0 8 101 and our
        // G722/16000 and PCMU/8000, only PCMU/8000 is kept.
        List<String> ours = audioCodecs();
        List<String> common = new ArrayList<String>();
        String lower = offer.toLowerCase(Locale.US);
        String mline = null;
        for (String line : lower.split("\r?\n")) {
            if (line.startsWith("m=audio ")) mline = line;
        }
        if (mline != null) {
            String[] parts = mline.trim().split(" ");
            List<String> pts = new ArrayList<String>();
            for (int i = 3; i < parts.length; i++) pts.add(parts[i]);
            for (String name : ours) {
                int pt = staticPayloadType(name);
                if ((pt >= 0 && pts.contains(String.valueOf(pt)))
                        || lower.contains(" " + name.toLowerCase(Locale.US))) {
                    common.add(name);
                }
            }
        }
        String direction = "sendrecv";
        // The answer mirrors the offer's direction: sendonly becomes recvonly, recvonly becomes
        // sendonly, inactive stays inactive, and anything else is sendrecv.
        if (lower.contains("a=sendonly")) {
            direction = "recvonly";
        } else if (lower.contains("a=recvonly")) {
            direction = "sendonly";
        } else if (lower.contains("a=inactive")) {
            direction = "inactive";
        }
        return sdp(callId, common.isEmpty() ? ours : common, direction);
    }

    //***** JAIN-SIP LISTENER (stack threads) AND CREDENTIALS

    private static class Dispatcher implements SipListener, AccountManager {

        @Override
        public void processRequest(final RequestEvent evt) {
            // current is read once so the check and the post use the same engine; events arriving
            // while no engine is started are dropped.
            final SipService s = current;
            if (s == null) return;
            s.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        s.onRequest(evt);
                    } catch (Exception e) {
                        Log.e(THIS_FILE, "Request handling failed", e);
                    }
                }
            });
        }

        @Override
        public void processResponse(final ResponseEvent evt) {
            final SipService s = current;
            if (s == null) return;
            s.post(new Runnable() {
                @Override
                public void run() {
                    // The lookup runs on the engine thread, where byCallId may be read; answers
                    // with an unknown Call-ID are ignored.
                    Object o = s.byCallId.get(callIdOf(evt.getResponse()));
                    try {
                        if (o instanceof Account) {
                            s.onRegisterResponse((Account) o, evt);
                        } else if (o instanceof Call) {
                            s.onCallResponse((Call) o, evt);
                        } else if (o instanceof Out) {
                            s.onOutResponse((Out) o, evt);
                        }
                    } catch (Exception e) {
                        Log.e(THIS_FILE, "Response handling failed", e);
                    }
                }
            });
        }

        @Override
        public void processTimeout(final TimeoutEvent evt) {
            final SipService s = current;
            if (s == null) return;
            s.post(new Runnable() {
                @Override
                public void run() {
                    s.onTimeout(evt);
                }
            });
        }

        @Override
        public void processIOException(IOExceptionEvent evt) {
            // I/O errors are only logged; the affected transactions end through their own
            // timeouts.
            Log.w(THIS_FILE, "SIP I/O error with " + evt.getHost() + ":" + evt.getPort());
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent evt) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent evt) {
        }

        /** Called on the engine thread, from handleChallenge. */
        @Override
        public UserCredentials getCredentials(ClientTransaction tx, String realm) {
            SipService s = current;
            if (s == null) return null;
            // Credentials come from the profile of the record owning the challenged request's
            // Call-ID, with the profile's data field as the password; an unknown Call-ID returns
            // null.
            Object o = s.byCallId.get(callIdOf(tx.getRequest()));
            final SipProfile p;
            if (o instanceof Account) {
                p = ((Account) o).profile;
            } else if (o instanceof Call) {
                p = ((Call) o).profile;
            } else if (o instanceof Out) {
                p = ((Out) o).profile;
            } else {
                return null;
            }
            return new UserCredentials() {
                @Override
                public String getUserName() {
                    return p.username;
                }

                @Override
                public String getPassword() {
                    return p.data;
                }

                @Override
                public String getSipDomain() {
                    return p.getSipDomain();
                }
            };
        }
    }
}
