/*
 * Shows the customer's answered calls in a pull-to-refresh list. onCreateView inflates the layout
 * once, binds the adapter to the shared calls list, shows the spinner and starts the fetch,
 * passing 100 to the endpoint builder. The JSON array response goes to obtainUserCalls, which
 * appends at most one Call per record and notifies the adapter for each insert. A pull clears the
 * list and repeats the fetch. A request error stops the spinner and shows a server error.
 */
package com.ralnomex.talk24.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.adapter.CallHistoryAdapter;
import com.ralnomex.talk24.model.Call;
import com.ralnomex.talk24.util.CoreFragment;
import com.ralnomex.talk24.util.ListInterface;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallHistory extends CoreFragment implements ListInterface {
    /**
     * Backing list shared with the adapter; it is changed in place, so each add or clear must be
     * followed by an adapter notify call.
     */
    private List<Call> calls = new ArrayList<>();
    private CallHistoryAdapter adapter;
    /**
     * Cached root view; once set, later onCreateView calls return it without inflating again or
     * fetching again.
     */
    private View view;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Asynchronous: on success the rows are built in obtainUserCalls, on failure the error
     * listener below runs instead.
     */
    private void getCallsHistory() {
        logWarning(prefHelper.customerId());
        RequestBuilder.build().get(Helper.endpoints.getCallHistory(prefHelper.customerId(), 100))
                .arrayResponse(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray json) {
                        obtainUserCalls(json);
                    }
                }).error(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                showServerError();
            }
        });
    }

    /**
     * For each record, keeps only the first conversation with disposition ANSWER and a non-zero
     * talkDuration; e.g. conversations [NO ANSWER, ANSWER 0, ANSWER 42, ANSWER 10] produce one
     * Call with duration 42, and a record with no such conversation adds nothing.
     */
    private void obtainUserCalls(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            // A missing or mistyped field throws here, and only the current record is skipped
            // before the loop moves on.
            try {
                JSONObject record = json.getJSONObject(i);
                JSONObject call = record.getJSONObject("call");
                JSONArray conversations = call.getJSONArray("conversations");
                for (int h = 0; h < conversations.length(); h++) {
                    JSONObject conversation = conversations.getJSONObject(h);
                    Call callObj = new Call();
                    if (conversation.get("disposition").equals("ANSWER") && conversation.getInt("talkDuration") != 0) {
                        callObj.setDuration(conversation.getInt("talkDuration"));
                        callObj.setDate(conversation.getString("createTime"));
                        JSONArray services = record.getJSONArray("services");
                        // The expert is read from the last element of services, through account
                        // and then user; an empty services array throws and skips the record.
                        JSONObject expert = services.getJSONObject(services.length() - 1).getJSONObject("account").getJSONObject("user");
                        callObj.setExpertName(expert.getString("middleName"));
                        callObj.setId(expert.getString("_id"));
                        // customerRate is optional, so the rate is set only when the key exists.
                        if (record.has("customerRate"))
                            callObj.setRate(record.getInt("customerRate"));

                        calls.add(callObj);
                        // The position is the index just appended, so rows animate in one at a
                        // time.
                        adapter.notifyItemInserted(calls.size() - 1);
                        // Leaving the inner loop here caps each record at one row.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after every record, including ones that were skipped, so the spinner always stops
        // after a successful response.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, container, false);

            RecyclerView rvList = view.findViewById(R.id.rv_list);

            adapter = new CallHistoryAdapter(calls, this);
            rvList.setItemAnimator(new DefaultItemAnimator());
            rvList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            rvList.setAdapter(adapter);

            swipeRefreshLayout = view.findViewById(R.id.swipe_calls);
            // The spinner is shown before the first fetch because the list starts empty until the
            // response arrives.
            swipeRefreshLayout.setRefreshing(true);
            getCallsHistory();
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on onCreateView having already set swipeRefreshLayout, since that callback runs
        // first.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared and the whole set is notified before fetching, so the new
                // response fills the list again from index 0.
                calls.clear();
                adapter.notifyDataSetChanged();
                getCallsHistory();
            }
        });
    }

    @Override
    public void onListItemClick(Object model, int position) {

    }
}
