package com.ralnomex.talk24.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnomex.talk24.R;
import com.ralnomex.talk24.activity.WebViewScreen;
import com.ralnomex.talk24.model.Message;
import com.ralnomex.talk24.util.Helper;
import com.ralnomex.talk24.util.ListInterface;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    private ArrayList<Message> messages;
    private ListInterface listInterface;
    public MessageAdapter(ArrayList<Message> messages, ListInterface listInterface) {
        this.messages = messages;
        this.listInterface = listInterface;
    }
    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(MessageAdapter.ViewHolder holder, int position) {
        holder.bind(messages.get(position));
    }

    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.design_message_item, parent, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private Context context;
        private RelativeLayout item;
        private TextView title, body, date, more;
        ViewHolder(View view){
            super(view);
            this.context = view.getContext();
            this.item = view.findViewById(R.id.message_item);
            this.date = view.findViewById(R.id.date);
            this.title = view.findViewById(R.id.title);
            this.body = view.findViewById(R.id.body);
            this.more = view.findViewById(R.id.more);
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansNumeric.ttf");
            this.date.setTypeface(typeface);
            this.title.setTypeface(typeface);
            this.more.setTypeface(typeface);
            // The underlined label is built once per holder because its text never changes; only
            // its visibility and listener vary per message.
            this.more.setText(Html.fromHtml("<u>بیشتر</u>"));
            this.more.setMovementMethod(LinkMovementMethod.getInstance());

        }

        private void bind(final Message message){
            this.date.setText(Helper.gregorianToShamsi(message.getDate()));
            // Only the two listed types change the row; switching on a null type throws
            // NullPointerException, and any other type leaves the views as the previous binding
            // set them.
            switch (message.getType()){
                case "text":
                    this.title.setText(message.getTitle());
                    this.body.setText(message.getMData());
                    // INVISIBLE, unlike GONE, keeps the label's space in the layout while hiding
                    // it.
                    this.more.setVisibility(View.INVISIBLE);
                    // Clearing both listeners matters when this holder last showed a url message;
                    // otherwise tapping a text row would open the earlier link.
                    more.setOnClickListener(null);
                    item.setOnClickListener(null);
                    break;
                case "url":
                    // For links the subject becomes the heading and the title moves into the body,
                    // while getMData holds the address passed to the web screen under the "url"
                    // extra.
                    this.title.setText(message.getSubject());
                    this.body.setText(message.getTitle());
                    // Both the label and the whole row open the same address, captured from the
                    // final message parameter so each listener sees this message and not a later
                    // one.
                    this.more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(context, WebViewScreen.class).putExtra("url", message.getMData()));
                        }
                    });
                    this.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(context, WebViewScreen.class).putExtra("url", message.getMData()));
                        }
                    });
                    // Restores the label that a text binding on this same holder would have
                    // hidden.
                    this.more.setVisibility(View.VISIBLE);
                    break;
            }
        }

    }
}
