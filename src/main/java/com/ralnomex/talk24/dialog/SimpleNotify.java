/*
 * Shows a message in a dialog with no title and a transparent window background. When a URL is
 * given, the message is underlined, and tapping it opens WebViewScreen with that URL and cancels
 * the dialog; without one, it is plain text.
 */
package com.ralnomex.talk24.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralnomex.talk24.R;
import com.ralnomex.talk24.activity.WebViewScreen;

public class SimpleNotify extends Dialog {
    private String text;
    private Context context;

    /**
     * May be null; it selects between the plain and the link display in onCreate.
     */
    private String url;

    public SimpleNotify(Context context, String text, @Nullable String url) {
        super(context);
        this.context = context;
        this.text = text;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the window transparent so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_done_settings);
        TextView tv = findViewById(R.id.done_setting_text);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSans Light.ttf");
        tv.setTypeface(typeface);
        // The text is wrapped in <u> and parsed as HTML, so any markup inside it is interpreted
        // too.
        if (url != null) {
            tv.setText(Html.fromHtml("<u>" + text + "</u>"));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, WebViewScreen.class).putExtra("url", url));
                    // Cancels the dialog after starting the web screen, so it is gone when the
                    // user returns.
                    cancel();
                }
            });
        } else {
            tv.setText(text);

        }
    }

}
