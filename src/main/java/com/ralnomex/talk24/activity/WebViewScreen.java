/*
 * Shows a web page from the "url" intent extra in a WebView with JavaScript on and the cache
 * cleared. Every link followed inside the page also loads in the same WebView. The result codes
 * are for the caller, and toolbar navigation closes the screen with SUCCESSFUL_PAYMENT.
 */
package com.ralnomex.talk24.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralnomex.talk24.R;
import com.ralnomex.talk24.util.CoreActivity;

public class WebViewScreen extends CoreActivity {
    public static final int SUCCESSFUL_PAYMENT = 6;
    public static final int FAILED_PAYMENT = 7;
    public static final int REQUEST_NEW_PAYMENT = 5;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        logWarning(getIntent().getStringExtra("url"));

        final Toolbar toolbar = findViewById(R.id.my_toolbar2);

        final ProgressBar progressBar = findViewById(R.id.progressBar34);
        WebView wb = findViewById(R.id.webView);

        wb.clearCache(true);

        wb.getSettings().setJavaScriptEnabled(true);
        ViewCompat.setLayoutDirection(toolbar, ViewCompat.LAYOUT_DIRECTION_RTL);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewScreen.this.setResult(SUCCESSFUL_PAYMENT);
                WebViewScreen.this.finish();
            }
        });
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        wb.loadUrl(getIntent().getStringExtra("url"));
    }
}
