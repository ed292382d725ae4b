/*
 * Drives a SIP phone from setup through account registration, and passes registration results on
 * to listeners. init() takes the shared AbtoPhone from AppController, sets codec priorities,
 * timeouts and STUN, and starts initialization. When the SDK reports success, onInitializeState
 * calls register(), which adds an account built from domain, userNumber and userPass. Those fields
 * must be set through the chained setters before initialization succeeds, because register() reads
 * them at that moment. Registration callbacks reach every PhoneInterface added through
 * registrationCallback, and kill() unregisters.
 */
package com.ralnomex.talk24.util;

import android.os.RemoteException;

import com.ralnomex.talk24.Helper;

import java.util.ArrayList;

import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.utils.codec.Codec;

public class PhoneManager implements OnInitializeListener, OnRegistrationListener {
    /**
     * Created lazily by getInstance. The public constructor still allows separate instances, which
     * share only the static phone.
     */
    private static PhoneManager instance;
    /**
     * Listeners are notified in insertion order. Nothing removes entries, so a listener added
     * twice is called twice.
     */
    private ArrayList<PhoneInterface> phoneInterfaces = new ArrayList<>();
    private OnInitializeListener listener;
    private String userNumber;
    private String userPass;
    private String domain;
    /**
     * Static, so it stays null until some instance runs init(). Before then, getPhone() returns
     * null and kill() returns early.
     */
    private static AbtoPhone phone;

    /**
     * Starts with the SIP URI from settings; setDomain can replace it before registration.
     */
    public PhoneManager() {
        domain = Helper.settings.getSipURI();
    }

    public AbtoPhone getPhone() {
        return phone;
    }

    public static PhoneManager getInstance() {
        if (instance == null) {
            instance = new PhoneManager();
        }
        return instance;
    }

    /**
     * Runs only from onInitializeState, after the SDK reports success. This manager is set as the
     * registration listener before register() so that the result callbacks reach phoneInterfaces.
     */
    private void register() {
        phone.setRegistrationStateListener(this);

        AbtoPhoneCfg cfg = phone.getConfig();
        // The domain fills both of the first two arguments, followed by the current userNumber and
        // userPass. The values present at this moment are the ones registered.
        cfg.addAccount(domain,
                domain, userNumber, userPass, null, null, 300, true);

        try {
            phone.register();
        } catch (RemoteException e) {
            e.printStackTrace();
            // A RemoteException is reported through the same path as an SDK failure, with -1 as
            // account id and status code, so listeners handle one kind of failure.
            onRegistrationFailed(-1, -1, e.getMessage());
        }
    }

    /**
     * Must run before the phone is used, since it assigns the static phone. Its result arrives
     * later through onInitializeState.
     */
    public PhoneManager init() {
        phone = AppController.getInstance().getAbtoPhone();
        phone.setInitializeListener(this);
        AbtoPhoneCfg cfg = phone.getConfig();

        // OPUS gets priority 250 and each other listed codec gets 0, so OPUS ranks highest among
        // the codecs named here.
        cfg.setCodecPriority(Codec.OPUS, (short) 250);

        cfg.setCodecPriority(Codec.PCMA, (short) 0);
        cfg.setCodecPriority(Codec.PCMU, (short) 0);

        // video
        cfg.setCodecPriority(Codec.H264, (short) 0);
        cfg.setCodecPriority(Codec.H263_1998, (short) 0);
        cfg.setCodecPriority(Codec.VP8, (short) 0);

        // audio

        cfg.setCodecPriority(Codec.G723, (short) 0);
        cfg.setCodecPriority(Codec.speex_32000, (short) 0);
        cfg.setCodecPriority(Codec.speex_16000, (short) 0);
        cfg.setCodecPriority(Codec.speex_8000, (short) 0);
        cfg.setCodecPriority(Codec.GSM, (short) 0);
        cfg.setCodecPriority(Codec.G729, (short) 0);
        cfg.setCodecPriority(Codec.ISAC_16000, (short) 0);
        cfg.setCodecPriority(Codec.ISAC_32000, (short) 0);

        cfg.setCodecPriority(Codec.G722, (short) 0);
        cfg.setCodecPriority(Codec.G7221_16000, (short) 0);
        cfg.setCodecPriority(Codec.G7221_32000, (short) 0);
        cfg.setCodecPriority(Codec.AMR, (short) 0);
        cfg.setCodecPriority(Codec.ILBC, (short) 0);

        cfg.setCodecPriority(Codec.SILK_8000, (short) 0);
        cfg.setCodecPriority(Codec.SILK_12000, (short) 0);
        cfg.setCodecPriority(Codec.SILK_16000, (short) 0);
        cfg.setCodecPriority(Codec.SILK_24000, (short) 0);

        cfg.setCodecPriority(Codec.CODEC2, (short) 0);

        // Set timeouts
        cfg.setRegisterTimeout(5000);
        cfg.setHangupTimeout(3000);

        // The STUN server address is read from settings each time init() runs.
        cfg.setSTUNEnabled(true);
        cfg.setSTUNServer(Helper.settings.getStun());

        // The initialization result arrives later in onInitializeState, which then starts
        // registration.
        phone.initialize();

        return this;
    }

    /**
     * Does nothing if init() never ran or the phone is not active. Credentials are blanked before
     * unregistering, so a later registration without new setter calls would send empty strings.
     * The unregister result arrives through onUnRegistered.
     */
    public void kill() {
        if (phone == null || !phone.isActive())
            return;

        try {
            userPass = "";
            userNumber = "";

            phone.unregister();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInitializeState(OnInitializeListener.InitializeState state, String message) {
        if (listener != null)
            listener.onInitializeState(state, message);
        if (state.equals(OnInitializeListener.InitializeState.SUCCESS) && message.equals("Initialization success")) {
            register();
        }
    }

    @Override
    public void onRegistered(long accId) {
        for (PhoneInterface pi : phoneInterfaces) {
            pi.onSuccessfulRegister();
        }
    }

    @Override
    public void onRegistrationFailed(long accId, int statusCode, String statusText) {
        for (PhoneInterface pi : phoneInterfaces) {
            pi.onRegistrationFailed();
        }
    }

    @Override
    public void onUnRegistered(long accId) {
        for (PhoneInterface pi : phoneInterfaces) {
            pi.onUnRegistered();
        }
    }

    /**
     * Adds a listener that is notified about registration results.
     *
     * @return - this manager
     */
    public PhoneManager registrationCallback(PhoneInterface pi) {
        phoneInterfaces.add(pi);
        return this;
    }

    public PhoneManager setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public PhoneManager setOnInitializeState(OnInitializeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * userNumber and userPass are read only when register() runs, so set them before
     * initialization succeeds.
     */
    public PhoneManager userNumber(String userNumber) {
        this.userNumber = userNumber;
        return this;
    }

    public PhoneManager userPass(String userPass) {
        this.userPass = userPass;
        return this;
    }
}
