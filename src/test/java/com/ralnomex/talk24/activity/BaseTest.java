/*
 * Checks the main screen (Base) under Robolectric against the server object from AppTestCase. Each
 * test signs a user in, launches Base, and waits for the screen's asynchronous loads before
 * checking what it stored and showed. The helpers share the user and screen fields: open() fills
 * both, and view, text, row and started all read from screen, so open() must run before any of
 * them. Settings are read from the "pairs" preferences file, and sign-in state from
 * "TT_PREFERENCES". Every check on data the screen fetches goes through waitFor polling rather
 * than a single assertion.
 */
package com.ralnomex.talk24.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.dialog.BuyVIPDialog;
import com.ralnomex.talk24.dialog.ForceUpdateDialog;
import com.ralnomex.talk24.dialog.OptimizeUpdateDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaseTest extends AppTestCase {
    /**
     * Phone number used to sign in, and later expected verbatim in the phone_num view.
     */
    private static final String NUMBER = "09123456789";
    /**
     * Left null until open() or a test calls signIn; a test may sign in first, change server
     * state, and only then call open().
     */
    private StandIn.User user;
    private Base screen;

    /** Signs in (unless the test did) and opens the main screen as the launch does for a signed-in user. */
    private void open() throws Exception {
        // Signing in only when user is still null keeps any sign-in, and any server changes, that
        // a test made before launching.
        if (user == null) user = signIn(NUMBER);
        screen = launchInto(Base.class, null);
    }

    /**
     * Returns null while the key is absent, so waitForPair's value.equals(pair(key)) stays false
     * and keeps polling instead of throwing.
     */
    private String pair(String key) {
        return app.getSharedPreferences("pairs", Context.MODE_PRIVATE).getString(key, null);
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        // Searches the whole window's decor view, so an id anywhere in the screen's layout is
        // found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private String text(View parent, int id) {
        // Throws if the id is missing or is not a TextView; tests only pass ids of text views.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list's row at index, scrolled to, once the list holds count rows. */
    private View row(int list, final int count, final int index) throws Exception {
        final RecyclerView rv = view(list);
        // Waiting for the exact count means the row is read only after the full list has loaded,
        // not a partial one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getAdapter().getItemCount() == count;
            }
        });
        // Scrolling alone does not create the holder; each poll idles the main looper 20 ms so
        // RecyclerView lays out the target. findViewHolderForAdapterPosition returns null until it
        // does.
        rv.scrollToPosition(index);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return rv.findViewHolderForAdapterPosition(index) != null;
            }
        });
        // Returns the laid-out row view; callers read its text views or click it.
        return rv.findViewHolderForAdapterPosition(index).itemView;
    }

    private void waitForPair(final String key, final String value) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return value.equals(pair(key));
            }
        });
    }

    /**
     * Pops the next started activity and renders it as a short string. For example,
     * ".activity.WebViewScreen" with url ".../pages/about" gives "WebViewScreen .../pages/about",
     * and an intent without a url extra gives "RecentActivities null". It throws if nothing was
     * started.
     */
    private String started() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next.getComponent().getShortClassName().replace(".activity.", "") + " " + next.getStringExtra("url");
    }

    @Test
    public void startStoresDeviceSettingsAndShowsExpertsAndCustomer() throws Exception {
        open();
        // sip_token is awaited first; the settings after it are read without waiting, so they must
        // be stored no later than the token.
        waitForPair("sip_token", user.sipToken);
        assertEquals(server.sipDomain(), pair("sipURI"));
        assertEquals("127.0.0.1:3478", pair("stun"));
        // No update URLs are set on the server in this test, so both are stored as empty strings.
        assertEquals("", pair("updateURL"));
        assertEquals("", pair("forceUpdateURL"));
        // The launch registers exactly the device checked here: it must be LoggedIn and carry the
        // current Firebase token as cmid.
        JSONObject device = server.devices().get(0);
        assertEquals("LoggedIn", device.getString("deviceStatus"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("cmid"));
        // The page URLs are awaited on their own, so they are not assumed to arrive together with
        // sip_token.
        waitForPair("terms", server.baseUrl() + "/pages/terms");
        assertEquals(server.baseUrl() + "/pages/about", pair("aboutUs"));
        assertEquals(server.baseUrl() + "/pages/support", pair("support"));
        // With empty update URLs, neither update dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // Expected order of the four experts in rv_experts, top to bottom.
        String[] byRate = {"Sara Karimi", "Reza Ahmadi", "Mina Rostami", "Ali Moradi"};
        for (int i = 0; i < 4; i++) assertEquals(byRate[i], text(row(R.id.rv_experts, 4, i), R.id.name));

        // Customer details fill in asynchronously; an empty phone_num means they have not arrived
        // yet.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.phone_num).length() > 0;
            }
        });
        assertEquals(NUMBER, text(R.id.phone_num));
        // Credit is formatted with a grouping separator, e.g. 5000 becomes "5,000".
        assertEquals(screen.getString(R.string.credit_in_tomans, "5,000"), text(R.id.credit));
        assertEquals("Welcome \u0663\u0660 min", text(R.id.textView6));
        // The expiry date is shown in the Persian calendar. MONTH is zero-based, hence the +1, so
        // a package expiring in the first month shows as 1.
        Calendar jalali = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        jalali.setTimeInMillis(user.customer.packages.get(0).expires);
        assertEquals(screen.getString(R.string.valid_until, jalali.get(Calendar.YEAR) + "/"
                + (jalali.get(Calendar.MONTH) + 1) + "/" + jalali.get(Calendar.DAY_OF_MONTH)), text(R.id.textView5));
    }

    @Test
    public void expiredPackageShowsNoActivePackage() throws Exception {
        user = signIn(NUMBER);
        // The server clock moves 31 days after sign-in, so the package has expired before the
        // screen first loads the customer.
        server.advanceClock(Duration.ofDays(31).toMillis());
        open();
        final TextView expiry = view(R.id.textView5);
        // With no live package, the valid-until line (textView5) is hidden and textView6 shows
        // no_package_err instead.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expiry.getVisibility() == View.GONE;
            }
        });
        assertEquals(screen.getString(R.string.no_package_err), text(R.id.textView6));
    }

    @Test
    public void forceUpdateUrlShowsDialogThatCannotBeClosed() throws Exception {
        // Both URLs are set; the force URL takes precedence, so ForceUpdateDialog is shown and its
        // button opens the force URL.
        server.setUpdateUrls("http://example.org/update", "http://example.org/force");
        open();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ForceUpdateDialog;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The force dialog cannot be cancelled, so back or an outside tap leaves it open.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.update_button).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/force", view.getDataString());
    }

    @Test
    public void updateUrlShowsOptionalUpdateDialog() throws Exception {
        // An empty force URL leaves only the optional dialog; its button opens the update URL and
        // dismisses the dialog.
        server.setUpdateUrls("http://example.org/update", "");
        open();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof OptimizeUpdateDialog;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.update_button).performClick();
        assertEquals("http://example.org/update", shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tappedExpertShowsFullViewUntilClosedOrBack() throws Exception {
        open();
        // The fullview_expert overlay replaces the list while open: the list goes INVISIBLE, and
        // close_view or back hides the overlay again.
        View holder = view(R.id.fullview_expert);
        row(R.id.rv_experts, 4, 0).performClick();
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.rv_experts).getVisibility());
        assertEquals("Sara Karimi", text(holder, R.id.textView2));
        assertEquals("Clinical psychologist", text(holder, R.id.textView3));
        assertEquals(5f, ((RatingBar) holder.findViewById(R.id.ratingBar2)).getRating(), 0f);
        assertEquals("\u062f\u0627\u062e\u0644\u06cc: \u0661\u0660\u0661 Sat-Wed \u0669-\u0661\u0667", text(holder, R.id.textView15));
        // The photo is checked by comparing image requests with a freshly built controller for the
        // /user/jpegPhoto URL, not by comparing controller objects.
        PipelineDraweeController photo = (PipelineDraweeController) ((SimpleDraweeView) holder.findViewById(R.id.expert_img)).getController();
        assertTrue(photo.isSameImageRequest(Fresco.newDraweeControllerBuilder()
                .setUri(server.baseUrl() + "/user/jpegPhoto/5e0000000000000000000001").build()));

        view(R.id.close_view).performClick();
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rv_experts).getVisibility());

        row(R.id.rv_experts, 4, 3).performClick();
        assertEquals("Ali Moradi", text(holder, R.id.textView2));
        // Back with the overlay open only hides the overlay; the activity does not finish.
        screen.onBackPressed();
        assertEquals(View.GONE, holder.getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void sideMenuTogglesAndEachItemOpensItsJob() throws Exception {
        open();
        // The terms URL must be stored before the menu is used, because the menu's web page items
        // open the stored URLs.
        waitForPair("terms", server.baseUrl() + "/pages/terms");
        Toolbar toolbar = view(R.id.toolbar);
        // The toolbar's navigation toggle is found as its ImageButton child; if there were
        // several, the last one would win.
        View toggle = null;
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toggle = toolbar.getChildAt(i);
        // screen_mask is visible exactly while the menu is open: the toggle opens and closes it,
        // and tapping the mask or root_view closes it.
        View mask = view(R.id.screen_mask);
        toggle.performClick();
        assertEquals(View.VISIBLE, mask.getVisibility());
        toggle.performClick();
        assertEquals(View.GONE, mask.getVisibility());
        toggle.performClick();
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());
        toggle.performClick();
        view(R.id.root_view).performClick();
        assertEquals(View.GONE, mask.getVisibility());

        toggle.performClick();
        // Expected targets for menu rows 1 to 5, in order. Row 0 (BuyVIPDialog) and row 6 (the
        // log-out question) open dialogs instead and are checked after the loop. The menu has 7
        // rows.
        String[] opens = {"RecentActivities null", "MessagesActivity null", "WebViewScreen " + server.baseUrl()
                + "/pages/about", "ChatActivity null", "WebViewScreen " + server.baseUrl() + "/pages/terms"};
        // Row i maps to opens[i - 1]; started() pops each intent, so every check sees only that
        // row's activity.
        for (int i = 1; i < 6; i++) {
            row(R.id.rv_items, 7, i).performClick();
            assertEquals(opens[i - 1], started());
        }
        row(R.id.rv_items, 7, 6).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);  // the log-out question
        // The BuyVIPDialog for row 0 appears asynchronously, so it is awaited rather than asserted
        // at once.
        row(R.id.rv_items, 7, 0).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof BuyVIPDialog;
            }
        });
    }

    @Test
    public void logOutTellsServerClearsPreferencesAndOpensSignUp() throws Exception {
        open();
        // Waiting for sip_token ensures the launch work has finished before logging out.
        waitForPair("sip_token", user.sipToken);
        row(R.id.rv_items, 7, 6).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the question marks the device LoggedOut on the server, empties
        // TT_PREFERENCES, starts SignUp and finishes Base.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("LoggedOut", server.devices().get(0).getString("deviceStatus"));
        assertEquals(SignUp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = app.getSharedPreferences("TT_PREFERENCES", Context.MODE_PRIVATE);
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void failedLogOutClosesTheProgressDialog() throws Exception {
        open();
        waitForPair("sip_token", user.sipToken);
        server.reset();   // the server forgot the session: the devices call fails
        // With the session gone, the confirmation's progress dialog must still close, and Base
        // must stay open.
        row(R.id.rv_items, 7, 6).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the ProgressDialog shown after confirming become the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        assertFalse(screen.isFinishing());
    }
}
