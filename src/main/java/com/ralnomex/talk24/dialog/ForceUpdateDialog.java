/*
 * Shown when this build is too old to be used: it can't be dismissed, and its button opens the
 * update URL.
 */
package com.ralnomex.talk24.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralnomex.talk24.R;

public class ForceUpdateDialog extends Dialog {
    /**
     * Kept so the click handler can start the viewer activity.
     */
    private Context context;
    private String url;

    public ForceUpdateDialog(Context context, String url) {
        super(context, R.style.AppDialog);
        this.context = context;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_force_update);
        // With this, neither the back key nor a touch outside the dialog closes it, and no code
        // here dismisses it either.
        setCancelable(false);
        findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URL in whatever app handles ACTION_VIEW. The dialog is not dismissed,
                // so it is still showing when the user returns.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
