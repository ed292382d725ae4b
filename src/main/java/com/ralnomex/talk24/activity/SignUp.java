/*
 * Runs the phone-number sign-up step. The user picks a country and types a number, and Next is
 * enabled once the trimmed text reaches 10 characters. On Next, a number in the accepted format is
 * posted to the temporary-password endpoint. On success the SignUpVerifyCode fragment slides in
 * with the short and full numbers. submittedNumber remembers the last full number (country code and
 * number) that got a successful reply, so pressing Next again for that number reopens the fragment
 * without another request. The intent may also carry a JSON "body" that opens a SimpleNotify dialog.
 */
package com.ralnomex.talk24.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hbb20.CountryCodePicker;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.dialog.SimpleNotify;
import com.ralnomex.talk24.fragment.SignUpVerifyCode;
import com.ralnomex.talk24.util.CoreActivity;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends CoreActivity {
    private Button next;
    private ProgressBar progressBar;
    private EditText numberInput;
    private CountryCodePicker countryCodePicker;
    /**
     * Kept in the same "00" + country-code form that the country listener below builds, and sent
     * as the prefix of "mobile".
     */
    private String selectedCountryCode = "0098";

    private String submittedNumber = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        initViews();
        activateNextButton(false);
        // "body" must hold ptype, pdata and an extraData object. Because extraData is read first,
        // a missing extraData aborts even the settings case. Any JSONException is swallowed and no
        // dialog is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String msgText = extras.getString("body");
            if (msgText != null) {
                try {
                    JSONObject msg = new JSONObject(msgText);
                    JSONObject extraData = msg.getJSONObject("extraData");
                    String ptype = msg.getString("ptype");
                    String pdata = msg.getString("pdata");
                    if (ptype.equals("settings")) {
                        initSettingPage(pdata);
                    } else {
                        String subject = extraData.getString("subject");
                        String title = extraData.getString("title");
                        if (pdata != null) {
                            switch (msg.getString("ptype")) {
                                case "text":
                                    initTextPage(subject, title, pdata);
                                    break;
                                case "url":
                                    initURLPage(subject, title, pdata);
                                    break;
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    private void initViews() {
        next = findViewById(R.id.next);
        progressBar = findViewById(R.id.progressBar2);
        numberInput = findViewById(R.id.editText400);
        countryCodePicker = findViewById(R.id.ccp);

        countryCodePicker.setDefaultCountryUsingNameCode("IR");
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Updated only on a country change; until then the initial default above is used.
                selectedCountryCode = "00" + countryCodePicker.getSelectedCountryCode();
            }
        });

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluated on every edit, so deleting characters below 10 disables Next again.
                activateNextButton(isNumberCorrect());
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (com.ralnomex.talk24.util.Helper.isNetworkAvailable(context)) {
                    // Same country and number as the last successful request: skip the network
                    // call and just show the verification fragment again.
                    if (submittedNumber.equals(selectedCountryCode + standardPhoneNum())) {
                        setNextVisibility(false);
                        setProgressVisibility(false);
                        showVerifyCode();
                    } else if (isStandardPhoneNumber()) {
                        setProgressVisibility(true);
                        activateNextButton(false);
                        getTempPass();
                    } else {
                        numberInput.setError(getString(R.string.wrong_phone_err));
                    }
                } else {
                    Toast.makeText(context, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initTextPage(String subject, String title, String data) {
        // For "text" only the payload is shown; for "url" the title and the URL are passed to
        // SimpleNotify.
        new SimpleNotify(this, data, null).show();
    }

    private void initURLPage(String subject, String title, String data) {
        new SimpleNotify(this, title, data).show();
    }

    private void initSettingPage(String pdata) {
    }

    private boolean isNumberCorrect() {
        return (!TextUtils.isEmpty(numberInput.getText().toString().trim())) && numberInput.getText().toString().trim().length() >= 10;
    }

    private boolean isStandardPhoneNumber() {
        String num = numberInput.getText().toString().trim();

        return (num.startsWith("09") && num.length() < 12)
                || (num.startsWith("9") && num.length() < 11);
    }

    private String standardPhoneNum() {
        // The leading 0 is dropped, so "09…" and "9…" reduce to the same form and compare equal
        // against submittedNumber. Only text without a leading 0 goes through getEnglishDigits.
        if (numberInput.getText().toString().trim().startsWith("0")) {
            return numberInput.getText().toString().trim().substring(1);
        } else {
            return com.ralnomex.talk24.util.Helper.getEnglishDigits(numberInput.getText().toString().trim());
        }
    }

    @Override
    public void onBackPressed() {
        // Restores Next and country selection before the fragment is popped, undoing what
        // showVerifyCode and the request path disabled.
        activateNextButton(true);
        setNextVisibility(true);
        countryCodePicker.setCcpClickable(true);
        super.onBackPressed();
    }

    /**
     * Alpha gives the visual cue; clickable and enabled together block taps.
     */
    private void activateNextButton(boolean active) {
        next.setAlpha(active ? 1F : 0.5F);
        next.setClickable(active);
        next.setEnabled(active);
    }

    private void showVerifyCode() {
        countryCodePicker.setCcpClickable(false);
        com.ralnomex.talk24.util.Helper.hideKeyboard(this);
        Bundle bundle = new Bundle();
        // "phoneNum" is the short form and "fullPhoneNum" prefixes the "00"-style country code,
        // e.g. "00" + code + "9…".
        bundle.putString("phoneNum", standardPhoneNum());
        bundle.putString("fullPhoneNum", selectedCountryCode + standardPhoneNum());

        SignUpVerifyCode verifyCode = new SignUpVerifyCode();
        verifyCode.setArguments(bundle);
        // addToBackStack lets the back press pop the fragment, reversing the slide with the second
        // animation pair.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.bottom_top, R.anim.top_bottom,
                R.anim.bottom_top, R.anim.top_bottom
        ).add(R.id.sign_up_holder, verifyCode).addToBackStack(null).commit();
    }

    private void setProgressVisibility(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setNextVisibility(boolean visible) {
        next.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void getTempPass() {
        RequestBuilder.build()
                .post(Helper.endpoints.getTempPassURL())
                .body(requestBody())
                .stringResponse(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stored only on success, so a failed request never lets a later Next skip
                        // the request.
                        submittedNumber = selectedCountryCode + standardPhoneNum();
                        setNextVisibility(false);
                        setProgressVisibility(false);
                        showVerifyCode();
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setProgressVisibility(false);
                        activateNextButton(true);
                        setNextVisibility(true);
                        // A 500 status is reported as the five-minute wait message; timeouts and
                        // other failures without a response show the generic server error.
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 500) {
                            showToast(getString(R.string.five_minutes_delay_error));
                        } else {
                            showServerError();
                        }
                    }
                });
    }

    private JSONObject requestBody() {
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("mobile", selectedCountryCode + standardPhoneNum());

            JSONObject device = new JSONObject();
            device.put("os", "android");

            body.put("device", device);
        } catch (JSONException e) {
            // On a JSON error the request body is null.
            return null;
        }
        return body;
    }
}
