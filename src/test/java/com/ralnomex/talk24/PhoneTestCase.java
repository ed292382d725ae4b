package com.ralnomex.talk24;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.ralnomex.talk24.activity.Base;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.welrivel.service.ABTOSipService;

import standin.Sip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/*
 * The phone's tests: a signed-in user, the SIP service created and its binder handed to bindService
 * (the host's part), and the main screen as LaunchScreen opens it.
 */
public abstract class PhoneTestCase extends AppTestCase {
    protected static final String NUMBER = "09121234567", SIP_USER = "9121234567";
    protected static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "android.permission.USE_SIP"};
    private static final String WINDOWS_VISIBLE = "robolectric.areWindowsMarkedVisible";
    protected ABTOSipService sipService;
    /** The intent of the activity next() created last. */
    protected Intent started;

    @Before
    public void signInAndCreateSipService() throws Exception {
        System.setProperty(WINDOWS_VISIBLE, "true");   // the host shows the windows (a Chronometer ticks only then)
        signIn(NUMBER);
        Intent intent = new Intent(app, ABTOSipService.class);
        sipService = Robolectric.buildService(ABTOSipService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ABTOSipService.class),
                sipService.onBind(intent));
    }

    @After
    public void destroySipServiceAndHideWindows() {
        sipService.onDestroy();   // as Android does when the test's process ends
        System.clearProperty(WINDOWS_VISIBLE);
    }

    /** The main screen as LaunchScreen opens it for the signed-in user, with or without the permissions. */
    protected Base openMainScreen(boolean grant) {
        if (grant) shadowOf(app).grantPermissions(PERMISSIONS);
        return launchInto(Base.class, new Intent());
    }

    /** The main screen with the phone registered on the stand-in. */
    protected Base registeredMainScreen() throws Exception {
        Base base = openMainScreen(true);
        waitFor(() -> server.sip().bindings().containsKey(SIP_USER) && base.findViewById(R.id.call_button).isEnabled());
        return base;
    }

    /** The stand-in's open call on a line once it is in the given state ("ringing", "up"). */
    protected Sip.Dialog line(String number, String state) throws Exception {
        waitFor(() -> server.sip().dialogs().stream().anyMatch(d -> number.equals(d.line()) && state.equals(d.state())));
        return server.sip().dialogs().get(0);
    }

    protected boolean received(String method) {
        return server.sip().received().stream().anyMatch(m -> m.method().equals(method));
    }

    /** The activity the given one started last, created as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }
}
