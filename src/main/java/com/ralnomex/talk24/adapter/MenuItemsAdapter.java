package com.ralnomex.talk24.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnomex.talk24.R;
import com.ralnomex.talk24.model.MenuItem;

import java.util.List;

public final class MenuItemsAdapter extends RecyclerView.Adapter<MenuItemsAdapter.ViewHolder> {

    private OnMenuItemClickListener onMenuItemClickListener;
    private List<MenuItem> menuItems;

    public MenuItemsAdapter(List<MenuItem> menuItems, OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.menuItems = menuItems;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(menuItems.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.design_menu_item, parent, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private LinearLayout holder;
        private TextView name;
        private ImageView icon;

        /**
         * Loads the light font from assets for each new holder and applies it to the label only.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageView81);
            name = itemView.findViewById(R.id.textView141);
            holder = itemView.findViewById(R.id.menu_holder);
            context = itemView.getContext();

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSans Light.ttf");
            name.setTypeface(typeface);
        }

        private void bind(final MenuItem menuItem){
            icon.setImageResource(menuItem.getIconResource());
            // The MenuItem holds resource ids rather than text, so the label is resolved through
            // the row's context, which picks the string for the current configuration.
            name.setText(context.getString(menuItem.getNameResource()));
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up at tap time, so it matches the row's place in the
                    // adapter when clicked rather than when bound.
                    onMenuItemClickListener.onMenuItemClick(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Implemented by the menu's host; item is the adapter position of the tapped row, starting at
     * 0 for the first entry.
     */
    public interface OnMenuItemClickListener{
        void onMenuItemClick(int item);
    }
}
