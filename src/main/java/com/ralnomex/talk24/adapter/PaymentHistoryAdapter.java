package com.ralnomex.talk24.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnomex.talk24.R;
import com.ralnomex.talk24.model.Payment;
import com.ralnomex.talk24.util.ListInterface;

import java.util.List;

public final class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder> {

    private List<Payment> payments;
    private ListInterface listInterface;

    public PaymentHistoryAdapter(List<Payment> payments, ListInterface listInterface) {
        this.payments = payments;
        this.listInterface = listInterface;
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(payments.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.design_payment_history_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Holds one row's views; because rows are reused, everything shown must be set again in bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private RelativeLayout holder;
        private TextView amount, date, type;
        private ImageView icon;

        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            holder = itemView.findViewById(R.id.payment_holder);
            amount = itemView.findViewById(R.id.price);
            date = itemView.findViewById(R.id.date);
            icon = itemView.findViewById(R.id.icon_img);
            type = itemView.findViewById(R.id.type);

            // The numeric font goes to amount and date only; the type label keeps the layout's
            // default face.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansNumeric.ttf");
            amount.setTypeface(typeface);
            date.setTypeface(typeface);
        }

        private void bind(final Payment payment){
            date.setText(payment.getDate());
            amount.setText(payment.getAmount());
            // Maps each known type code to a fixed label and icon: "gift" gets the gift icon,
            // while "refund", "smp", "pincode" and "ussd" all get the credit icon. A null type
            // throws NullPointerException, and an unknown code sets neither view, so they keep the
            // values from the row's previous payment.
            switch (payment.getType()){
                case "refund":
                    type.setText("عودت وجه");
                    icon.setImageResource(R.drawable.ic_credit);
                    break;
                case "smp":
                    type.setText("درگاه اینترنتی");
                    icon.setImageResource(R.drawable.ic_credit);
                    break;
                case "gift":
                    type.setText("اعتبار هدیه");
                    icon.setImageResource(R.drawable.ic_gift);
                    break;
                case "pincode":
                    type.setText("پین کد");
                    icon.setImageResource(R.drawable.ic_credit);
                    break;
                case "ussd":
                    type.setText("درگاه یو اس اس دی");
                    icon.setImageResource(R.drawable.ic_credit);
                    break;
            }

            // Set anew on each bind so the click reports this payment, with the position looked up
            // when the tap happens rather than when the row was bound.
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listInterface.onListItemClick(payment, getAdapterPosition());
                }
            });
        }
    }
}
