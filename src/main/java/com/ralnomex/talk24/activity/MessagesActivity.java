/*
 * Lists the current user's messages in a RecyclerView with pull-to-refresh. callMessages requests
 * the messages URL for the user id, parses each array element into a Message appended to the
 * shared list, and switches between the list and a "no message" view based on the count. A refresh
 * clears the list and notifies the adapter before calling again, so the results replace the old
 * entries rather than adding to them. Item clicks arrive through ListInterface but are ignored.
 */
package com.ralnomex.talk24.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.adapter.MessageAdapter;
import com.ralnomex.talk24.model.Message;
import com.ralnomex.talk24.util.CoreActivity;
import com.ralnomex.talk24.util.ListInterface;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagesActivity extends CoreActivity implements ListInterface {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rv;
    private MessageAdapter adapter;
    /**
     * The adapter receives this same list object, so adding to it or clearing it changes what the
     * adapter shows; it must not be reassigned.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private View noMessage;

    private void callMessages() {
        RequestBuilder.build().get(Helper.endpoints.getMessagesURL(prefHelper.userId())).arrayResponse(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                swipeRefreshLayout.setRefreshing(false);
                try {
                    // Elements are appended to whatever the list already holds; only the clear in
                    // onRefresh prevents duplicates across calls. If one element fails to parse,
                    // the elements before it stay added and the visibility switch below is
                    // skipped.
                    for (int i = 0; i < response.length(); i++) {
                        messages.add(new Message().parse(response.getJSONObject(i)));
                    }
                    adapter.notifyItemRangeInserted(messages.size() - response.length(), response.length());
                    // For example, an empty array after a clear leaves the size at 0, so the
                    // placeholder shows and the list is hidden. INVISIBLE keeps the hidden view's
                    // layout space.
                    if (messages.size() == 0) {
                        noMessage.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.INVISIBLE);
                    } else {
                        rv.setVisibility(View.VISIBLE);
                        noMessage.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).error(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the request fails, the existing list and visibility are left as they were.
                swipeRefreshLayout.setRefreshing(false);
                showServerError();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        ViewCompat.setLayoutDirection(toolbar, ViewCompat.LAYOUT_DIRECTION_RTL);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagesActivity.this.finish();
            }
        });

        rv = findViewById(R.id.rv_messages);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(new LinearLayoutManager(context, OrientationHelper.VERTICAL, false));
        adapter = new MessageAdapter(messages, this);
        swipeRefreshLayout = findViewById(R.id.swipe_calls);
        // Shows the spinner for the first load started at the end of onCreate.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared and the adapter notified before reloading, so the adapter
                // never refers to positions that no longer exist.
                messages.clear();
                adapter.notifyDataSetChanged();
                callMessages();
            }
        });

        rv.setAdapter(adapter);
        // Looked up before the first callMessages call, because the response handler toggles this
        // view.
        noMessage = findViewById(R.id.no_message);
        callMessages();
    }


    /**
     * Required by ListInterface; clicking a message has no effect.
     */
    @Override
    public void onListItemClick(Object item, int position) {
    }
}
