/*
 * A fragment screen where the user types a six-digit verification code, one digit per box, and
 * signs in with it. Text watchers move focus forward as digits arrive, while focus and delete-key
 * listeners keep entry in order. Filling the last box locks the inputs and posts the phone number
 * with the code as password to the auth endpoint. An SMS Retriever receiver, registered between
 * onResume and onPause, can fill all six boxes from a message, which triggers the same submission.
 * A 90-second Handler countdown gates the resend link, and a successful sign-in stores user data
 * and a cookie, then opens Base.
 */
package com.ralnomex.talk24.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.activity.Base;
import com.ralnomex.talk24.util.CoreFragment;
import com.ralnomex.talk24.util.PrefHelper;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;
import com.ralnomex.talk24.util.volleyHelper.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpVerifyCode extends CoreFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * Created with the fragment; startTimer posts each one-second countdown tick to it.
     */
    Handler handler = new Handler();

    /**
     * False until a countdown reaches zero, so onClick ignores taps on resend while the timer
     * runs.
     */
    private boolean resendAllowed;
    /**
     * Each flag is set true by the text watcher when its box receives a digit; onKey reads status2
     * to status6 to decide whether a delete key erases the current box or steps back to the
     * previous one.
     */
    private boolean status1;
    private boolean status2;
    private boolean status3;
    private boolean status4;
    private boolean status5;
    private boolean status6;

    private View rootView;
    private EditText code1;
    private EditText code2;
    private EditText code3;
    private EditText code4;
    private EditText code5;
    private EditText code6;
    private ProgressBar progressBar;

    /**
     * Assigned in onViewCreated before manageInputs, because setActivation needs it to show or
     * hide the keyboard.
     */
    InputMethodManager inputMethodManager;
    /**
     * Built in onViewCreated by setUpSmsRetriever and registered in onResume, which the fragment
     * lifecycle runs afterwards.
     */
    private BroadcastReceiver smsReceiver;

    private TextView resend;
    private TextView remainingTime;

    /**
     * When disabling, the countdown text is left as is; the next timer tick makes it visible
     * again.
     */
    public void activeResendButton(boolean active) {
        resendAllowed = active;
        resend.setTextColor(active ? Color.BLUE : ContextCompat.getColor(context, R.color.light_grey));
        if (active) remainingTime.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Sends the request, disables the link and restarts a 90-second countdown; taps while
        // disabled do nothing.
        if (resendAllowed) {
            resend();
            activeResendButton(false);
            startTimer(90);
        }
    }

    /**
     * Uses the "phoneNum" argument as username and the assembled code as password; returns null if
     * building the JSON fails.
     */
    private JSONObject authBody() {
        try {
            return new JSONObject()
                    .put("username", getArguments().getString("phoneNum"))
                    .put("password", fullCode())
                    .put("rememberMe", true);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Posts authBody to the auth endpoint; the string listener handles the result, the network
     * callback keeps the cookie, and the error listener re-enables input.
     */
    private void authenticate(final boolean retry) {
        RequestBuilder.build()
                .post(Helper.endpoints.getAuthURL())
                .body(authBody())
                .stringResponse(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            // A false flag means a wrong code: show the error and re-enable the
                            // boxes, which also clears them and refocuses the first.
                            if (response.getBoolean("isAuthenticated")) {
                                JSONObject user = response.getJSONObject("user");

                                // Stores both the "_id" and "id" fields of the returned user.
                                prefHelper.put(PrefHelper.USER_ID, user.getString("_id")).put(PrefHelper.USER_NUMBER, user.getString("id"));
                                showProgress(false);
                                clearCodes();
                                startActivity(new Intent(context, Base.class));
                                // Finishing the host activity keeps Back in Base from returning to
                                // this screen.
                                getActivity().finish();
                            } else {
                                showToast(getString(R.string.wrong_code_err));
                                setActivation(true);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key is reported as a server error, and
                            // input is unlocked again.
                            e.printStackTrace();
                            showServerError();
                            setActivation(true);
                        }
                    }
                })
                .networkResponse(new ResponseCallback() {
                    @Override
                    public void onNetworkResponseReceived(NetworkResponse response) {
                        // Keeps only the part of the set-cookie header before its first semicolon,
                        // so "sid=abc; Path=/" becomes "sid=abc"; a header without a semicolon is
                        // stored whole.
                        if (response != null && response.headers.containsKey("set-cookie")) {
                            String cookies = response.headers.get("set-cookie");
                            // get first index of substring ";" to reduce unwanted cookie header
                            int firstIndex = cookies.indexOf(";");
                            if (firstIndex != -1) cookies = cookies.substring(0, firstIndex);

                            // The cookie is saved twice: in prefHelper under COOKIE and in
                            // Helper.pairs under "cookies".
                            prefHelper.put(PrefHelper.COOKIE, cookies);
                            Helper.pairs.edit().putString("cookies", cookies).apply();
                        }
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // HTTP 403 is treated as a wrong code; any other failure, including one
                        // with no network response, shows a server error.
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            showToast(getString(R.string.wrong_code_err));
                        } else {
                            showServerError();
                        }
                        setActivation(true);
                    }
                });
    }

    /**
     * Sends the entered code as the new password; returns null if building the JSON fails.
     */
    private JSONObject changePassBody() {
        try {
            return new JSONObject()
                    .put("email", "")
                    .put("password", fullCode());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * On success the code is saved as USER_PASS and then used to sign in through authenticate.
     */
    private void changePassword() {
        RequestBuilder.build()
                .post(Helper.endpoints.getSetPassURL())
                .body(changePassBody())
                .stringResponse(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        prefHelper.put(PrefHelper.USER_PASS, fullCode());
                        authenticate(true);
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showServerError();
                        setActivation(true);
                    }
                });
    }

    /**
     * Emptying a box fires its watcher, but onTextChanged ignores empty boxes, so clearing moves
     * no focus and submits nothing.
     */
    private void clearCodes() {
        code1.setText("");
        code2.setText("");
        code3.setText("");
        code4.setText("");
        code5.setText("");
        code6.setText("");
    }

    /**
     * Joins the trimmed text of the six boxes in order and passes it through
     * util.Helper.getEnglishDigits before it is sent.
     */
    private String fullCode() {
        return com.ralnomex.talk24.util.Helper.getEnglishDigits(text(code1) + text(code2) + text(code3) + text(code4) + text(code5) + text(code6));
    }

    /**
     * Ends with setActivation(true), so the screen starts with empty boxes, the first box focused
     * and the keyboard shown.
     */
    private void manageInputs() {
        code1.setOnFocusChangeListener(this);
        code2.setOnFocusChangeListener(this);
        code3.setOnFocusChangeListener(this);
        code4.setOnFocusChangeListener(this);
        code5.setOnFocusChangeListener(this);
        code6.setOnFocusChangeListener(this);

        code1.setOnKeyListener(this);
        code2.setOnKeyListener(this);
        code3.setOnKeyListener(this);
        code4.setOnKeyListener(this);
        code5.setOnKeyListener(this);
        code6.setOnKeyListener(this);

        setActivation(true);
    }

    /**
     * Text is trimmed first, so a box holding only spaces counts as empty.
     */
    private boolean notEmpty(EditText editText) {
        return !TextUtils.isEmpty(text(editText));
    }

    /**
     * Takes the trimmed text after the last colon, or the whole message if there is none, which
     * must hold at least six characters. For a message ending "code: 123456", code1 gets "1"
     * through code6 "6", and filling code6 submits through its watcher.
     */
    private void obtainCode(String message) {
        String verificationCode =  message.substring(message.lastIndexOf(":") + 1).trim();
        code1.setText(verificationCode.substring(0, 1));
        code2.setText(verificationCode.substring(1, 2));
        code3.setText(verificationCode.substring(2, 3));
        code4.setText(verificationCode.substring(3, 4));
        code5.setText(verificationCode.substring(4, 5));
        code6.setText(verificationCode.substring(5, 6));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated once and cached, so later calls return it without adding watchers
        // or starting another timer.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_signup_verify_code, container, false);

            code1 = rootView.findViewById(R.id.code1);
            code2 = rootView.findViewById(R.id.code2);
            code3 = rootView.findViewById(R.id.code3);
            code4 = rootView.findViewById(R.id.code4);
            code5 = rootView.findViewById(R.id.code5);
            code6 = rootView.findViewById(R.id.code6);
            progressBar = rootView.findViewById(R.id.progressBar9);
            resend = rootView.findViewById(R.id.resend);
            remainingTime = rootView.findViewById(R.id.remaining_time);

            code1.addTextChangedListener(codeWatcher(code1));
            code2.addTextChangedListener(codeWatcher(code2));
            code3.addTextChangedListener(codeWatcher(code3));
            code4.addTextChangedListener(codeWatcher(code4));
            code5.addTextChangedListener(codeWatcher(code5));
            code6.addTextChangedListener(codeWatcher(code6));

            resend.setOnClickListener(this);

            // The first countdown starts when the view is created; resend stays disabled until it
            // ends.
            startTimer(90);
        }

        return rootView;
    }

    /**
     * Uses the "fullPhoneNum" argument, not the "phoneNum" used for sign-in, and tags the device
     * as android.
     */
    private JSONObject requestBody() {
        try {
            return new JSONObject()
                    .put("mobile", getArguments().getString("fullPhoneNum"))
                    .put("device", new JSONObject().put("os", "android"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Acts as a lock while a request is in flight. False shows progress, blocks focus and hides
     * the keyboard. True reverses this and also clears all boxes and focuses the first.
     */
    private void setActivation(boolean activate) {
        showProgress(!activate);
        setFocusable(activate);
        if (activate) {
            clearCodes();
            code1.requestFocus();
            inputMethodManager.showSoftInput(rootView.getRootView(), InputMethodManager.SHOW_IMPLICIT);
        } else {
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    /**
     * Both flags are set because setFocusable alone does not control focus on touch;
     * setFocusableInTouchMode does.
     */
    private void setFocusable(boolean focusable) {
        code1.setFocusable(focusable);
        code1.setFocusableInTouchMode(focusable);
        code2.setFocusable(focusable);
        code2.setFocusableInTouchMode(focusable);
        code3.setFocusable(focusable);
        code3.setFocusableInTouchMode(focusable);
        code4.setFocusable(focusable);
        code4.setFocusableInTouchMode(focusable);
        code5.setFocusable(focusable);
        code5.setFocusableInTouchMode(focusable);
        code6.setFocusable(focusable);
        code6.setFocusableInTouchMode(focusable);
    }

    /**
     * Only builds the receiver; onResume registers it. A SUCCESS status passes the message text to
     * obtainCode, and TIMEOUT is ignored.
     */
    private void setUpSmsRetriever() {
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other broadcasts reaching this receiver are ignored.
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    Status status = (Status) (extras != null ? extras.get(SmsRetriever.EXTRA_STATUS) : null);

                    switch(status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                            obtainCode(message);
                            break;

                        case CommonStatusCodes.TIMEOUT:
                            break;
                    }
                }
            }
        };
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * One watcher per box. Typing "4" into code3 sets status3 and moves focus to code4; empty text
     * does nothing.
     */
    private TextWatcher codeWatcher(final EditText editText) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (notEmpty(editText)) {
                    switch (editText.getId()) {
                        case R.id.code1:    if (!code1.getText().toString().equals("")) { code2.requestFocus(); status1 = true; }    break;
                        case R.id.code2:    if (!code2.getText().toString().equals("")) { code3.requestFocus(); status2 = true; }    break;
                        case R.id.code3:    if (!code3.getText().toString().equals("")) { code4.requestFocus(); status3 = true; }    break;
                        case R.id.code4:    if (!code4.getText().toString().equals("")) { code5.requestFocus(); status4 = true; }    break;
                        case R.id.code5:    if (!code5.getText().toString().equals("")) { code6.requestFocus(); status5 = true; }    break;
                        // The inputs are locked before the request is sent, so no box can be
                        // edited while authentication is pending.
                        case R.id.code6:
                            if (!code6.getText().toString().equals("")) {
                                status6 = true;
                                setActivation(false);
                                authenticate(true);
                            }
                            break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Runs on both gaining and losing focus, since hasFocus is not checked. Focus moves back to an
     * empty earlier box or forward past a filled one. With only code1 filled, tapping code4 moves
     * focus to code3, then to code2, where it stays.
     */
    @Override
    public void onFocusChange(View v , boolean hasFocus) {
        switch (v.getId()) {
            case R.id.code1:    if (!code1.getText().toString().equals("")) { code2.requestFocus(); }
                break;
            case R.id.code2:    if (code1.getText().toString().equals("")) { code1.requestFocus(); } else if (!code2.getText().toString().equals("")) { code3.requestFocus(); }
                break;
            case R.id.code3:    if (code2.getText().toString().equals("")) { code2.requestFocus(); } else if (!code3.getText().toString().equals("")) { code4.requestFocus(); }
                break;
            case R.id.code4:    if (code3.getText().toString().equals("")) { code3.requestFocus(); } else if (!code4.getText().toString().equals("")) { code5.requestFocus(); }
                break;
            case R.id.code5:    if (code4.getText().toString().equals("")) { code4.requestFocus(); } else if (!code5.getText().toString().equals("")) { code6.requestFocus(); }
                break;
            case R.id.code6:    if (code5.getText().toString().equals("")) { code5.requestFocus(); }
                break;
        }
    }

    /**
     * Delete on code2 to code6: if the box's flag is set, the flag is cleared and the box deletes
     * its own digit. Otherwise the previous box is cleared and focused. Box 6 reacts only on
     * key-up, while boxes 2 to 5 react to every event of the key, and code1 has no case. False is
     * always returned, so the event is never consumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            switch (v.getId()) {
                case R.id.code2:    if (status2) status2 = false; else { code1.getText().clear(); code1.requestFocus(); } return false;
                case R.id.code3:    if (status3) status3 = false; else { code2.getText().clear(); code2.requestFocus(); } return false;
                case R.id.code4:    if (status4) status4 = false; else { code3.getText().clear(); code3.requestFocus(); } return false;
                case R.id.code5:    if (status5) status5 = false; else { code4.getText().clear(); code4.requestFocus(); } return false;
                case R.id.code6:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (status6) status6 = false; else { code5.getText().clear(); code5.requestFocus(); }    return false;
                    } break;
            }   return false;
        }   return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, keeping the two calls paired.
        context.unregisterReceiver(smsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        context.registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        manageInputs();

        // Starts listening for a matching SMS; the returned task is not observed, and results
        // arrive through smsReceiver.
        SmsRetriever.getClient(context)
                .startSmsRetriever();

        setUpSmsRetriever();

        ImageView back = rootView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The back arrow defers to the activity's own back handling, checking first that
                // the fragment is still attached.
                if (getActivity() != null) getActivity().onBackPressed();
            }
        });
    }

    /**
     * Posts requestBody to the temp-password endpoint; both callbacks are empty, so the outcome is
     * never shown, and onClick restarts the countdown either way.
     */
    public void resend() {
        RequestBuilder.build()
                .post(Helper.endpoints.getTempPassURL())
                .body(requestBody())
                .stringResponse(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * this method show a timer based on seconds
     * @param seconds remaining seconds to count down from
     */
    public void startTimer(final int seconds) {
        // Each call posts a tick one second later that shows the given seconds and calls itself
        // with one less. startTimer(90) shows "01:30" after one second and "00:01" at ninety
        // seconds, and startTimer(0) then enables resend at once.
        if (seconds != 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String time;

                    int minute = seconds / 60;
                    int second = seconds % 60;

                    time = String.format("%02d:%02d", minute, second);

                    remainingTime.setText(time);
                    // Made visible on every tick because activeResendButton(true) hides it when a
                    // countdown ends.
                    if (remainingTime.getVisibility() != View.VISIBLE) remainingTime.setVisibility(View.VISIBLE);

                    startTimer(seconds - 1);
                }
            }, 1000);
        } else {
            activeResendButton(true);
        }
    }

}
