/*
 * Shows a dialog for rating the expert of the user's most recent answered call and sending a
 * comment. onCreate disables the save button until the rating bar changes, then asks the server
 * for the customer's call history to show the expert's picture. Saving inverts the star value,
 * posts it with the comment and the stored cookie as the Authorization header, shows the server's
 * reply text in a SimpleNotify, and closes the dialog.
 */
package com.ralnomex.talk24.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.util.PrefHelper;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateExpertDialog extends Dialog {
    private SimpleDraweeView expertImage;
    private Context context;
    private Button save;

    public RateExpertDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        this.context = context;
    }

    /**
     * Sets alpha, clickable and enabled together, so a disabled button looks faded at half opacity
     * and ignores taps.
     */
    private void activateSaveButton(boolean activate) {
        save.setAlpha(activate ? 1.0f : 0.5f);
        save.setClickable(activate);
        save.setEnabled(activate);
    }

    /**
     * Requests the history with the customer ID and a limit of 100, then shows the picture of the
     * expert from the first record, in server order, that has an answered conversation with a
     * non-zero talk duration.
     */
    private void obtainLastCall() {
        RequestBuilder.build()
                .get(Helper.endpoints.getCallHistory(PrefHelper.getInstance().customerId(), 100))
                .arrayResponse(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        for (int j = 0; j < response.length(); j++) {
                            try {
                                JSONObject record = response.getJSONObject(j);
                                JSONArray convArray = record.getJSONObject("call").getJSONArray("conversations");
                                for (int i = 0; i < convArray.length(); i++) {

                                    JSONObject convObject = convArray.getJSONObject(i);
                                    // Both conditions are needed: a conversation answered but with
                                    // talkDuration 0 is skipped and the search moves on.
                                    if (convObject.get("disposition").equals("ANSWER") && convObject.getInt("talkDuration")!= 0) {
                                        JSONArray services = record.getJSONArray("services");
                                        // The expert is taken from the last entry of the record's
                                        // services array.
                                        JSONObject agent = services.getJSONObject(services.length() - 1);
                                        String expertId = agent.getJSONObject("account").getJSONObject("user").getString("_id");
                                        if (!expertId.equals("")) {
                                            // The URL is the image base URL followed by the expert
                                            // ID; an empty ID shows the local blank profile
                                            // picture instead.
                                            expertImage.setImageURI(Helper.endpoints.getImageURL() + Uri.parse(expertId));
                                        }else {
                                            expertImage.setActualImageResource(R.drawable.blank_profile);
                                        }
                                        // Returns from onResponse, not just the inner loop, so
                                        // only the first match is shown. If nothing matches, the
                                        // image is left unchanged.
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed record drops only the rest of that record; the outer
                                // loop continues with the next one.
                                e.printStackTrace();
                            }
                        }
                    }

                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext(), getContext().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Inverts the bar's value before sending, after truncating it to an int: 1 becomes 5, 2
     * becomes 4, 3 stays 3, 4 becomes 2, 5 becomes 1. For example, 2.5 stars truncates to 2 and is
     * sent as "4". Values outside 1 to 5 are sent unchanged.
     */
    private void setRate(float rate) {
        EditText comment = findViewById(R.id.editText);
        JSONObject jsonObject = new JSONObject();
        switch ((int) rate) {
            case 1:
                rate = 5;
                break;
            case 2:
                rate = 4;
                break;
            case 3:
                break;
            case 4:
                rate = 2;
                break;
            case 5:
                rate = 1;
                break;
        }
        try {
            jsonObject.put("rate", String.valueOf((int) rate));
            jsonObject.put("rateText", comment.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        // The session cookie stored in PrefHelper is sent as the Authorization header.
        headers.put("Authorization", PrefHelper.getInstance().cookie());
        RequestBuilder.build()
                .body(jsonObject)
                .post(Helper.endpoints.getRateURL())
                .headers(headers)
                .objectResponse(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String text = response.getString("text");
                            SimpleNotify notify = new SimpleNotify(context, text, null);
                            notify.show();
                        } catch (JSONException e) {
                        }
                        // Runs outside the try, so the dialog closes after any successful reply,
                        // even one without a text field.
                        dismiss();
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the dialog stays open, so the user can press save again.
                        Toast.makeText(getContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resizes the window when the keyboard opens, so the comment field stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_rate_expert);
        save = findViewById(R.id.button);
        expertImage = findViewById(R.id.expert_img);
        // Save starts disabled, so a rating cannot be sent until the bar has changed at least
        // once.
        activateSaveButton(false);
        final RatingBar ratingBar = findViewById(R.id.ratingBar);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRate(ratingBar.getRating());
            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any change enables saving, whether or not the user made it.
                activateSaveButton(true);
            }
        });

        obtainLastCall();

    }

}
