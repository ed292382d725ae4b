/*
 * Offers two actions: box1 opens the support page in a WebViewScreen, and box2 starts NewCall with
 * a fixed number and no rating dialog. box2 is dimmed and disabled until the phone reports a
 * successful registration through the PhoneInterface callback registered with phoneManager.
 */
package com.ralnomex.talk24.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.util.CoreActivity;
import com.ralnomex.talk24.util.PhoneInterface;

public class ChatActivity extends CoreActivity implements PhoneInterface {
    private View box2;

    /**
     * With false, the box is shown at half opacity and takes no clicks; with true, it is fully
     * opaque and clickable.
     */
    private void activeCall(boolean active) {
        box2.setAlpha(active ? 1f : 0.5f);
        box2.setClickable(active);
        box2.setEnabled(active);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        ViewCompat.setLayoutDirection(toolbar, ViewCompat.LAYOUT_DIRECTION_RTL);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.finish();
            }
        });
        findViewById(R.id.box1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads Helper.settings, which is null if Settings construction failed during
                // Helper.initialize.
                startActivity(new Intent(context, WebViewScreen.class).putExtra("url", Helper.settings.getSupportURL()));
            }
        });

        box2 = findViewById(R.id.box2);
        box2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NewCall.class);
                intent.putExtra("number", "7131");
                intent.putExtra("showRatingDialog", false);
                ChatActivity.this.startActivityForResult(intent, NewCall.BEGIN_CALL);
            }
        });

        // This line only disables the box; if the phone is already active, the box keeps its
        // default enabled state. The callback is registered afterwards so that a later successful
        // registration enables it.
        if (phoneManager.getPhone() == null || !phoneManager.getPhone().isActive()) activeCall(false);
        phoneManager.registrationCallback(this);

    }
    //region PhoneInterface Methods

    @Override
    public void onRegistrationFailed() {

    }
    @Override
    public void onSuccessfulRegister() {
        // The failure and unregister callbacks do nothing, so once box2 is enabled it stays
        // enabled for the life of this screen.
        activeCall(true);
    }
    @Override
    public void onUnRegistered() {

    }

    //endregion
}
