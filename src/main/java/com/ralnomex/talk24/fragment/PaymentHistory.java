/*
 * Shows the user's payments in a pull-to-refresh list. onCreateView inflates the layout once,
 * binds the adapter to the shared payments list, shows the spinner and starts the fetch by user
 * id. The object response is parsed by obtainUserPayments into one Payment per entry of its
 * payments array. A pull clears the list and fetches again. A request or parse error stops the
 * spinner and shows a server error.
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
import com.ralnomex.talk24.adapter.PaymentHistoryAdapter;
import com.ralnomex.talk24.model.Payment;
import com.ralnomex.talk24.util.CoreFragment;
import com.ralnomex.talk24.util.ListInterface;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistory extends CoreFragment implements ListInterface {

    /**
     * Backing list shared with the adapter; every change to it is paired with an adapter notify
     * call.
     */
    private List<Payment> payments = new ArrayList<>();
    /**
     * Cached root view, so inflating and the first fetch happen only once per fragment instance.
     */
    private View view;
    private PaymentHistoryAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Asynchronous; success goes to obtainUserPayments, failure to the error listener below.
     */
    private void getUserPayments() {
        logWarning(prefHelper.userId());
        RequestBuilder.build().get(Helper.endpoints.getPaymentHistory(prefHelper.userId()))
                .objectResponse(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        obtainUserPayments(json);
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
     * Unlike a per-item catch, any JSONException ends the whole parse. Rows already appended stay
     * in the list, and the spinner is stopped with a server error. For example, if the third of
     * five payments lacks amount, two rows remain and an error is shown.
     */
    private void obtainUserPayments(JSONObject json) {
        try {
            // A response without a payments array throws at once and adds no rows.
            JSONArray paymentList = json.getJSONArray("payments");

            for (int i = 0; i < paymentList.length(); i++) {
                JSONObject object = paymentList.getJSONObject(i);
                Payment payment = new Payment();
                // The setters are chained, so each one returns the Payment it was called on.
                payment.setAmount(object.getInt("amount"))
                        .setDate(object.getString("date"))
                        .setType(object.getString("type"));
                payments.add(payment);
                // Notifies only the index just appended.
                adapter.notifyItemInserted(payments.size() - 1);
            }
            // Reached only when every entry parsed.
            swipeRefreshLayout.setRefreshing(false);

        } catch (JSONException e) {
            e.printStackTrace();
            swipeRefreshLayout.setRefreshing(false);
            showServerError();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, container, false);

            RecyclerView rvList = view.findViewById(R.id.rv_list);

            adapter = new PaymentHistoryAdapter(payments, this);
            rvList.setItemAnimator(new DefaultItemAnimator());
            rvList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            rvList.setAdapter(adapter);
            swipeRefreshLayout = view.findViewById(R.id.swipe_calls);
            // The spinner is shown before the request because nothing is listed until the response
            // arrives.
            swipeRefreshLayout.setRefreshing(true);
            getUserPayments();
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs swipeRefreshLayout from onCreateView, which runs before this callback.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old rows are cleared and the adapter refreshed before fetching, so the new
                // response does not add duplicates.
                payments.clear();
                adapter.notifyDataSetChanged();
                getUserPayments();
            }
        });
    }

    @Override
    public void onListItemClick(Object model, int position) {

    }
}
