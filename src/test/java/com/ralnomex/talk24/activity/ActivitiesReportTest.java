/*
 * Checks the report of past calls and payments. The side menu opens RecentActivities, and both
 * RecentActivities and Activities show the same two tabs, calls first and payments second, filled
 * from the server's records. The helpers run the main looper until a tab's list holds the expected
 * row count with its last row bound, then read text, ratings, images and icons from the bound
 * rows. A second test detaches and reattaches each tab and checks that no row is added twice.
 */
package com.ralnomex.talk24.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivitiesReportTest extends AppTestCase {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id that Robolectric records for the drawable the row's icon was created
     * from.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon_img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits until the adapter holds exactly the given number of rows and the last one has a view
     * holder, so every position read afterwards is bound.
     */
    private static RecyclerView list(Fragment tab, final int rows) throws Exception {
        final RecyclerView list = tab.getView().findViewById(R.id.rv_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(rows - 1) != null;
            }
        });
        return list;
    }

    @Test
    public void callAndPaymentHistoryTabsUnderBothNames() throws Exception {
        Base base = openMain("09121110003", new Intent());
        StandIn.Customer customer = server.user("09121110003").customer;
        StandIn.Expert expert = server.experts().get(1);
        // Two calls are recorded, but the calls tab expects one row, the rated 95-second call with
        // expert 1; the zero-length call to expert 2 is not counted.
        server.recordCall(customer, expert, 95).rate = 2;
        server.recordCall(customer, server.experts().get(2), 0);
        // Besides this payment, the payments tab expects a second row of 5,000 that this test does
        // not add, listed after it.
        customer.addPayment(30000, "smp");
        tapMenuItem(base, 1);
        // Menu position 1 must open RecentActivities; the test takes its intent rather than
        // letting the menu start it.
        Intent report = shadowOf(base).getNextStartedActivity();
        assertEquals(RecentActivities.class.getName(), report.getComponent().getClassName());

        List<Fragment> tabs = null;
        // The same intent is retargeted to each class in turn, so both screens are checked against
        // the same data; tabs keeps the last screen's fragments for the refresh below.
        for (Class<? extends AppCompatActivity> screen : List.of(RecentActivities.class, Activities.class)) {
            tabs = Robolectric.buildActivity(screen, report.setClass(app, screen)).setup().get()
                    .getSupportFragmentManager().getFragments();

            View call = list(tabs.get(0), 1).findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Reza Ahmadi", text(call, R.id.name));
            assertEquals("1\u062f\u0642\u06cc\u0642\u0647 \u064835\u062b\u0627\u0646\u06cc\u0647", text(call, R.id.duration));
            // The date must be a year starting with 14, then a one- or two-digit month and day.
            assertTrue(text(call, R.id.date).matches("14\\d\\d/\\d{1,2}/\\d{1,2}"));
            // The row shows a rating of 4 for the call recorded above with rate 2.
            assertEquals(4f, ((RatingBar) call.findViewById(R.id.ratingBar2)).getRating(), 0);
            // The expert's image must be requested from the server's photo path for that expert's
            // id.
            assertTrue(((SimpleDraweeView) call.findViewById(R.id.expert_img)).getController().isSameImageRequest(
                    Fresco.newDraweeControllerBuilder().setUri(server.baseUrl() + "/user/jpegPhoto/" + expert.id).build()));

            RecyclerView payments = list(tabs.get(1), 2);
            View smp = payments.findViewHolderForAdapterPosition(0).itemView;
            View gift = payments.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("30,000 تومان", text(smp, R.id.price));
            assertEquals("درگاه اینترنتی", text(smp, R.id.type));
            assertEquals(R.drawable.ic_credit, icon(smp));
            assertEquals("5,000 تومان", text(gift, R.id.price));
            assertEquals("اعتبار هدیه", text(gift, R.id.type));
            assertEquals(R.drawable.ic_gift, icon(gift));
            assertTrue(text(gift, R.id.date).matches("14\\d\\d/\\d{1,2}/\\d{1,2}"));
        }

        // Records added after the tabs loaded appear only after a pull to refresh, so each tab
        // then expects one more row.
        server.recordCall(customer, server.experts().get(0), 50);
        customer.addPayment(1000, "refund");
        pullToRefresh((SwipeRefreshLayout) tabs.get(0).getView().findViewById(R.id.swipe_calls));
        pullToRefresh((SwipeRefreshLayout) tabs.get(1).getView().findViewById(R.id.swipe_calls));
        // The newest records come first: the 50-second call with expert 0 and the refund both sit
        // at position 0.
        assertEquals("Sara Karimi", text(list(tabs.get(0), 2).findViewHolderForAdapterPosition(0).itemView, R.id.name));
        assertEquals("عودت وجه", text(list(tabs.get(1), 3).findViewHolderForAdapterPosition(0).itemView, R.id.type));
    }

    @Test
    public void tabsShownAgainKeepTheirRowsOnce() throws Exception {
        openMain("09121110004", new Intent());
        server.recordCall(server.user("09121110004").customer, server.experts().get(1), 40);
        // Built without an intent; the tabs checked are this fresh screen's fragments.
        FragmentManager fm = Robolectric.buildActivity(RecentActivities.class).setup().get().getSupportFragmentManager();
        for (Fragment tab : fm.getFragments()) {
            list(tab, 1);
            // commitNow applies the detach and attach at once, so the tab's view is recreated
            // before the next tab is handled.
            fm.beginTransaction().detach(tab).commitNow();  // as a pager does with a page out of reach
            fm.beginTransaction().attach(tab).commitNow();
        }
        Thread.sleep(1000);  // time for a second load to arrive
        shadowOf(Looper.getMainLooper()).idle();
        // Each tab must still show exactly one row; a second load that appended its rows would
        // make it two.
        for (Fragment tab : fm.getFragments())
            assertEquals(1, ((RecyclerView) tab.getView().findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }
}
