/*
 * Tests MessagesActivity, opened from row 2 of Base's side menu for the user 09121110004. The
 * activity is built from the intent Base started. Plain messages show no "more" link and start
 * nothing when tapped; a message with a link shows "more", which opens WebViewScreen on the about
 * page. Pulling to refresh reloads from the server: the same two rows come back, and after the
 * server's list is emptied, no_message shows and the list is hidden.
 */
package com.ralnomex.talk24.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnomex.talk24.AppTestCase;
import com.ralnomex.talk24.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestCase {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the adapter holds rows items and, when there are any, the last one is laid out;
     * for 0 only the count is checked.
     */
    private static void waitForRows(final RecyclerView list, final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == rows && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null);
            }
        });
    }

    @Test
    public void textAndUrlMessagesRefreshAndEmpty() throws Exception {
        Base base = openMain("09121110004", new Intent());
        tapMenuItem(base, 2);
        MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class,
                shadowOf(base).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_messages);
        waitForRows(list, 2);
        View welcome = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Welcome", text(welcome, R.id.title));
        assertEquals("Your first 30 minutes are on us.", text(welcome, R.id.body));
        assertEquals("1402/12/11", text(welcome, R.id.date));
        // The more button is INVISIBLE for a message without a link, and tapping that row starts
        // nothing.
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.more).getVisibility());
        welcome.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        View link = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("New experts", text(link, R.id.title));
        assertEquals("Meet our experts", text(link, R.id.body));
        assertEquals(View.VISIBLE, link.findViewById(R.id.more).getVisibility());
        link.findViewById(R.id.more).performClick();
        // The WebViewScreen is built from the intent the more button started; its WebView must
        // load the about page.
        WebViewScreen web = Robolectric.buildActivity(WebViewScreen.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(server.baseUrl() + "/pages/about", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_calls);
        // The first refresh returns the same two messages, so the list stays visible and
        // no_message stays hidden.
        pullToRefresh(swipe);
        waitForRows(list, 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.no_message).getVisibility());

        // Emptying the server's messages makes the next refresh show no_message and leave the
        // adapter with 0 items.
        server.setMessages(new JSONArray());
        pullToRefresh(swipe);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return screen.findViewById(R.id.no_message).getVisibility() == View.VISIBLE; }
        });
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
