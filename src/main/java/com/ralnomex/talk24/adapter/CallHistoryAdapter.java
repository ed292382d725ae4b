/*
 * Shows a list of past calls in a RecyclerView, one inflated row per Call with expert name,
 * duration, date, rating and a profile picture. The adapter keeps the caller's list itself rather
 * than a copy, so the caller must notify the adapter after changing it. Each row's ViewHolder
 * finds its views once when created, and bind fills them again every time RecyclerView reuses the
 * row for another position. Tapping a row hands the call and its current position to the
 * ListInterface given at construction.
 */
package com.ralnomex.talk24.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.model.Call;
import com.ralnomex.talk24.util.ListInterface;

import java.util.List;

public final class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.ViewHolder> {

    private List<Call> calls;
    private ListInterface listInterface;

    public CallHistoryAdapter(List<Call> calls, ListInterface listInterface) {
        this.calls = calls;
        this.listInterface = listInterface;
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(calls.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.design_call_history_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Holders are recycled, so bind must set every view it touches; the constructor only looks up
     * views and applies the numeric font once per holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private RelativeLayout holder;
        private SimpleDraweeView image;
        private TextView expertName, duration, date;
        private RatingBar ratingBar;

        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            holder = itemView.findViewById(R.id.call_holder);
            image = itemView.findViewById(R.id.expert_img);
            ratingBar = itemView.findViewById(R.id.ratingBar2);
            expertName = itemView.findViewById(R.id.name);
            duration = itemView.findViewById(R.id.duration);
            date = itemView.findViewById(R.id.date);

            // The font is read from the app's assets and applied only to the duration and date
            // fields, leaving the name in the layout's default face.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansNumeric.ttf");
            duration.setTypeface(typeface);
            date.setTypeface(typeface);
        }

        private void bind(final Call call){
            expertName.setText(call.getExpertName());
            duration.setText(call.getDuration());
            ratingBar.setRating(call.getRate() != 0 ? call.getRate() : 0);

            // With an id, the picture is loaded from the image endpoint address joined with that
            // id; otherwise the bundled blank profile picture is set, so a reused row never keeps
            // an earlier expert's photo.
            if (call.getId() != null)
                image.setImageURI(Helper.endpoints.getImageURL() + Uri.parse(call.getId()));
            else
                image.setActualImageResource(R.drawable.blank_profile);

            date.setText(call.getDate());
            // A new listener is set on every bind, replacing the one from the previous item so it
            // captures this call; the position is read at click time because the row may have
            // moved since binding.
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listInterface.onListItemClick(call, getAdapterPosition());
                }
            });
        }
    }
}
