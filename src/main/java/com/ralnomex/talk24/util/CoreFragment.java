/*
 * Serves as the base for fragments: onCreate caches the host activity as context along with the
 * PrefHelper and PhoneManager instances, and helper methods show toasts, log warnings and report
 * server errors.
 */
package com.ralnomex.talk24.util;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.ralnomex.talk24.R;

public abstract class CoreFragment extends Fragment {
    protected Context context;
    protected PhoneManager phoneManager;
    protected PrefHelper prefHelper;

    protected void showToast(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
    }

    protected void logWarning(String message) {
        Log.w("=====================", message);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // context is set only here, so showToast and showServerError must run after onCreate.
        this.context = getActivity();
        this.prefHelper = PrefHelper.getInstance();
        this.prefHelper.setContext(this.context);
        this.phoneManager = PhoneManager.getInstance();
    }

    protected void showServerError() {
        showToast(context.getString(R.string.server_error));
    }
}
