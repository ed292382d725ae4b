package com.ralnomex.talk24.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.model.Expert;
import com.ralnomex.talk24.util.ListInterface;

import java.util.ArrayList;

public final class ExpertsListAdapter extends RecyclerView.Adapter<ExpertsListAdapter.ViewHolder> {

    private ArrayList<Expert> experts;
    private ListInterface listInterface;

    public ExpertsListAdapter(ArrayList<Expert> experts, ListInterface listInterface) {
        this.experts = experts;
        this.listInterface = listInterface;
    }

    @Override
    public int getItemCount() {
        return experts.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(experts.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.design_expert_item, parent, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private RelativeLayout holder;
        private SimpleDraweeView image;
        private TextView name, description;

        private RatingBar ratingBar;
        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            holder = itemView.findViewById(R.id.call_holder);
            image = itemView.findViewById(R.id.expert_img);
            name = itemView.findViewById(R.id.name);
            ratingBar = itemView.findViewById(R.id.ratingBar2);
            description = itemView.findViewById(R.id.description);

        }

        private void bind(final Expert expert){
            name.setText(expert.getName());
            // The id only decides between the remote picture at getImageUrl and the bundled blank
            // profile image; setting one of the two on every bind replaces any photo left over
            // from a recycled row.
            if (expert.getId() != null)
                image.setImageURI(expert.getImageUrl());
            else
                image.setActualImageResource(R.drawable.blank_profile);

            description.setText(expert.getDescription());
            ratingBar.setRating(expert.getRate());
            // Replaced on each bind so the click reports the expert now shown; getAdapterPosition
            // is read when tapped, and RecyclerView returns NO_POSITION if the row has been
            // removed in the meantime.
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listInterface.onListItemClick(expert, getAdapterPosition());
                }
            });
        }
    }
}
