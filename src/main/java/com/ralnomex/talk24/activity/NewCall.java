/*
 * Runs an outgoing call screen: onCreate starts a call to the "number" extra on the phone service,
 * registers this activity for connect and disconnect events, and starts with the speaker off. The
 * chronometer runs from the moment the call connects. Hang-up, back press and remote disconnect
 * all end in the overridden finish(). That method unregisters the listeners and picks a result
 * code for the caller. When "showRatingDialog" was passed and the timer reads over 30 seconds, it
 * first asks the server for call history and closes only after that reply arrives.
 */
package com.ralnomex.talk24.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.util.CoreActivity;
import com.ralnomex.talk24.util.PrefHelper;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;

import org.welrivel.sdk.OnCallConnectedListener;
import org.welrivel.sdk.OnCallDisconnectedListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCall extends CoreActivity implements View.OnClickListener, OnCallConnectedListener, OnCallDisconnectedListener {
    /**
     * Result codes handed back to the launching activity through setResult in finish().
     */
    public static final int FINISHED_CALL = 3;
    public static final int BEGIN_CALL = 1;
    private Button speaker;
    private Chronometer timer;
    public static final int MORE_THAN_30_SECONDS_CALL = 4;
    public static final int MORE_THAN_30_SECONDS_CALL_NO_CONVERSATION = 5;
    /**
     * Read once from the launching intent; only finish() uses it, to decide whether a long call
     * needs a call-history lookup before closing.
     */
    private boolean showRatingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        speaker = findViewById(R.id.speaker);
        Button hangup = findViewById(R.id.hangup);
        timer = findViewById(R.id.chronometer2);

        timer.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansNumeric.ttf"));

        speaker.setOnClickListener(this);
        hangup.setOnClickListener(this);

        // The tag records the speaker state; "off" matches the setSpeakerphoneOn(false) call
        // below.
        speaker.setTag("off");

        showRatingDialog = getIntent().getBooleanExtra("showRatingDialog", false);

        // A RemoteException from the phone service closes the screen, as there is no call to show.
        try {
            phoneManager.getPhone().startCall(getIntent().getStringExtra("number"), phoneManager.getPhone().getCurrentAccountId());
            phoneManager.getPhone().setCallConnectedListener(this);
            phoneManager.getPhone().setCallDisconnectedListener(this);
            phoneManager.getPhone().setSpeakerphoneOn(false);
        } catch (RemoteException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hangup:
                onHangupClicked();
                break;
            case R.id.speaker:
                onSpeakerClicked();
                break;
        }
    }

    private void onHangupClicked() {
        try {
            phoneManager.getPhone().hangUp();
            finish();
        } catch (RemoteException e) {
            e.printStackTrace();
            finish();
        }
    }

    private void onSpeakerClicked() {
        try {
            // True means the speaker is currently off and this click turns it on; the background,
            // the tag and the phone setting all flip together.
            boolean speakerStatus = speaker.getTag().toString().equals("off");
            speaker.setBackgroundResource(
                    speakerStatus ? R.drawable.speaker_button_selected : R.drawable.speaker_button_normal);
            speaker.setTag(
                    speakerStatus ? "on" : "off"
            );

            phoneManager.getPhone().setSpeakerphoneOn(speakerStatus);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCallConnected(String remoteContact) {
        // Counting starts only on connect, so the displayed time covers the connected part of the
        // call.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    @Override
    public void onCallDisconnected(String lastStatusComment, int callId, int lastStatusCode) {
        // Routed through the overridden finish() so result selection also happens on remote
        // hang-up.
        finish();
    }

    private int passedSeconds() {
        // The cast applies to the millisecond difference before the division, and integer division
        // truncates: 30999 ms gives 30, which does not pass the "> 30" check in finish().
        return (int) (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
    }

    @Override
    public void onBackPressed() {
        // Back hangs up the call rather than leaving the screen with the call still running.
        onHangupClicked();
    }

    @Override
    public void finish() {
        // Cleared first, so a disconnect event arriving after a local hang-up cannot call finish()
        // a second time.
        phoneManager.getPhone().setCallConnectedListener(null);
        phoneManager.getPhone().setCallDisconnectedListener(null);
        // The rating path defers super.finish() until the request completes, so the screen stays
        // visible while the request is pending.
        if (showRatingDialog && passedSeconds() > 30) {
            RequestBuilder.build()
                    .get(Helper.endpoints.getCallHistory(PrefHelper.getInstance().customerId(), 1))
                    .arrayResponse(new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // With an empty array no result is set here, so the activity
                                // closes with whatever result it already had.
                                if (response.length() != 0) {
                                    // The last array element is taken as the call to judge; a
                                    // talkDuration of 0 means the call connected on this side but
                                    // no conversation was recorded.
                                    JSONObject object = response.getJSONObject(response.length() - 1);
                                    Integer talkDuration = Integer.valueOf(object.getJSONObject("call").getString("talkDuration"));
                                    if (talkDuration != 0) {
                                        NewCall.this.setResult(MORE_THAN_30_SECONDS_CALL);
                                    } else {
                                        NewCall.this.setResult(MORE_THAN_30_SECONDS_CALL_NO_CONVERSATION);
                                    }
                                }
                            } catch (JSONException e) {
                                NewCall.this.setResult(MORE_THAN_30_SECONDS_CALL_NO_CONVERSATION);
                            }
                            NewCall.super.finish();
                        }
                    }).error(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network failure falls back to the plain finished-call result.
                    NewCall.this.setResult(FINISHED_CALL);
                    NewCall.super.finish();
                }
            });
        } else {
            setResult(FINISHED_CALL);
            super.finish();
        }
    }
}
