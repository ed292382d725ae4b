/*
 * Serves as the base for activities. onCreate initializes the other Helper class, caches the
 * context and the PhoneManager and PrefHelper instances, and registers a receiver for "c.notify"
 * broadcasts that onDestroy unregisters. The started flag gates that receiver. Each incoming JSON
 * body is routed by its "ptype" to onReceiveSetting, onReceiveURL or onReceiveText, which
 * subclasses may override.
 */
package com.ralnomex.talk24.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.ralnomex.talk24.R;
import com.ralnomex.talk24.dialog.ForceUpdateDialog;
import com.ralnomex.talk24.dialog.OptimizeUpdateDialog;
import com.ralnomex.talk24.dialog.SimpleNotify;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class CoreActivity extends AppCompatActivity {
    protected Context context;
    protected PhoneManager phoneManager;
    protected PrefHelper prefHelper;
    /**
     * True only between onStart and onStop; broadcasts that arrive outside that window are
     * dropped, not queued.
     */
    private boolean started;
    private BroadcastReceiver notifyReceiver;

    protected void showToast(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context with Calligraphy's wrapper is what lets that library apply its
        // font settings to views inflated here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    protected void logWarning(String message) {
        Log.w("=====================", message);
    }

    protected void showServerError() {
        showToast(getString(R.string.server_error));
    }


    /**
     * Shows at most one dialog. When the stored "lastBuildDate" parses and is not earlier than the
     * build date held by the other Helper, a non-empty force-update URL takes priority and
     * returns; otherwise a non-empty update URL shows the optional dialog. An empty stored date or
     * any exception shows nothing.
     */
    protected void checkForUpdate() {
        String lastBuildDateStr = com.ralnomex.talk24.Helper.pairs.getString("lastBuildDate", "");
        if (!lastBuildDateStr.equals("")) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                if (!simpleDateFormat.parse(lastBuildDateStr).before(com.ralnomex.talk24.Helper.buildDate)) {
                    String forceUpdateURL = com.ralnomex.talk24.Helper.settings.getForceUpdateURL();
                    if (forceUpdateURL != null && !forceUpdateURL.equals("")) {
                        new ForceUpdateDialog(this, forceUpdateURL).show();
                        return;
                    }
                    String updateURL = com.ralnomex.talk24.Helper.settings.getUpdateURL();
                    if (updateURL != null && !updateURL.equals("")) {
                        new OptimizeUpdateDialog(this, updateURL).show();
                    }
                }
            } catch (Exception unused) {
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        com.ralnomex.talk24.Helper.initialize(this);
        this.context = this;
        this.phoneManager = PhoneManager.getInstance();
        this.prefHelper = PrefHelper.getInstance();
        this.prefHelper.setContext(this.context);

        // The receiver is kept in a field so onDestroy can unregister the same instance that each
        // onCreate registers.
        registerReceiver(notifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The body extra must be a JSON object; malformed text or any missing key ends
                // silently in the catch.
                if (intent.getAction().equals("c.notify") && CoreActivity.this.started) {
                    String body = intent.getExtras().getString("body");
                    if (body != null) {
                        try {
                            JSONObject payload = new JSONObject(body);
                            // "extraData" is read before the type check, so a "settings" payload
                            // must also carry it, or handling stops in the catch.
                            JSONObject extraData = payload.getJSONObject("extraData");
                            String payloadType = payload.getString("ptype");
                            String payloadData = payload.getString("pdata");
                            // Settings payloads pass only pdata. A ptype of "url" calls
                            // onReceiveURL, "text" calls onReceiveText, and any other type is
                            // ignored.
                            if (payloadType.equals("settings")) {
                                CoreActivity.this.onReceiveSetting(payloadData);
                                return;
                            }
                            String subject = extraData.getString("subject");
                            String title = extraData.getString("title");
                            if (payloadData != null) {
                                switch (payload.getString("ptype")) {
                                    case "url":
                                        CoreActivity.this.onReceiveURL(subject, title, payloadData);
                                        return;
                                    case "text":
                                        CoreActivity.this.onReceiveText(subject, title, payloadData);
                                        return;
                                    default:
                                        return;

                                }
                            }
                        } catch (JSONException unused) {
                        }
                    }
                }
            }
        }, new IntentFilter("c.notify"));
    }

    /**
     * Empty by default, so pushed settings have no effect unless a subclass overrides this.
     */
    public void onReceiveSetting(String data) {
    }

    /**
     * The text default shows only the data and the URL default shows the title with the URL;
     * neither default uses subject.
     */
    public void onReceiveText(String subject, String title, String data) {
        new SimpleNotify(this, data, null).show();
    }

    public void onReceiveURL(String subject, String title, String url) {
        new SimpleNotify(this, title, url).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(notifyReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.started = false;
    }
}
