/*
 * Splash screen that, after a one-second delay, sends the user to sign-up or to the main Base
 * screen depending on login state, or shows a refresh button when there is no network. On creation
 * it also posts the Firebase token to the installs endpoint. onPause sets a paused flag and
 * onResume clears it; if the user has left, the delayed task closes the screen instead of
 * navigating. Both destinations receive this activity's intent extras, and the splash then
 * finishes itself.
 */
package com.ralnomex.talk24.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.util.CoreActivity;
import com.ralnomex.talk24.util.Helper;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchScreen extends CoreActivity {
    private ImageView refreshButton;
    private TextView noInternet;
    private boolean isPaused;

    private void init() {
        // Created on the main thread, so the task runs there after 1000 ms. Each refresh click
        // posts another task, and tasks already pending are not removed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the screen is paused when the delay ends, it closes without navigating, and
                // the check does not run again on return.
                if (isPaused) finish();
                else {
                    if (Helper.isNetworkAvailable(context)) {
                        refreshButton.setVisibility(View.GONE);
                        noInternet.setVisibility(View.GONE);
                        if (prefHelper.isLoggedOut()) startLogin();
                        else startApp();
                    } else {
                        refreshButton.setVisibility(View.VISIBLE);
                        noInternet.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 1000);
    }

    private void initMainPage() {
        initRefresh();
        init();
    }

    private void initRefresh() {
        refreshButton = findViewById(R.id.imageView);
        noInternet = findViewById(R.id.textView2);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Helper.isNetworkAvailable(context)) {
                    // With a network available, this reruns the delayed routing; without one, it
                    // opens the system Wi-Fi settings and the user can press the button again
                    // afterwards.
                    init();
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        });
    }

    private void pushCMID() {
        try {
            JSONObject body = new JSONObject();
            body.put("cmid", FirebaseInstanceId.getInstance().getToken());
            // Uses the fully qualified Helper because the imported Helper is the util class that
            // provides isNetworkAvailable. A successful response is ignored; a failure shows the
            // server error.
            RequestBuilder.build()
                    .post(com.ralnomex.talk24.Helper.endpoints.getPushCmidURL())
                    .body(body)
                    .stringResponse(new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    })
                    .error(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showServerError();
                        }
                    });

        } catch (JSONException e) {
            return;
        }
    }

    private void startApp() {
        refreshButton.setVisibility(View.GONE);
        Intent intent = new Intent(context, Base.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private void startLogin() {
        // Clears prefHelper state before opening sign-up; the path to the main screen never does
        // this.
        prefHelper.clearAll();
        refreshButton.setVisibility(View.GONE);
        Intent intent = new Intent(context, SignUp.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lunch_screen);

        // The token push starts before routing and does not depend on the network check.
        pushCMID();
        initMainPage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }
}
