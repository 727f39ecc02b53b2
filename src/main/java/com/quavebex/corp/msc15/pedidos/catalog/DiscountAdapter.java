/*
 * Lists Discount objects in a RecyclerView, one item_descuento row each, showing a description and
 * a min/max limit line, and reports row taps to an optional listener. onCreateViewHolder inflates
 * a row and wraps it in a DiscountViewHolder, which finds its two text views and wires the click.
 * onBindViewHolder then fills those views from the list entry at that position. The constructor's
 * list is kept by reference, so getItemCount needs it non-null.
 */
package com.quavebex.corp.msc15.pedidos.catalog;

import timber.log.Timber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;

import corp.msc.pro.R;

import java.util.List;

public class DiscountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<Discount> discounts;
    Context context;
    /**
     * Optional; while null, taps on rows do nothing.
     */
    OnItemClickListener listener;

    public DiscountAdapter(List<Discount> distributions, Context context) {
        super();
        this.discounts = distributions;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, Discount discount);
    }

    public class DiscountViewHolder extends RecyclerView.ViewHolder  {
        TextView descriptionView;
        TextView limitView;

        DiscountViewHolder(final View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.tvItemDesc);
            limitView = (TextView) itemView.findViewById(R.id.tvMin);
            limitView.setTextColor(AppComponents.dialogs.getAppColor(context));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Position is read at click time, not captured at bind, so the reported
                        // discount matches the row's current place; during an adapter update it is
                        // NO_POSITION and the tap is dropped.
                        final int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION)
                            listener.onItemClick(itemView, discounts.get(position));
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DiscountViewHolder myHolder = (DiscountViewHolder) holder;
        try {
            // An id of 0 marks the "no discount" entry, shown as "Ninguno". A null id or limit
            // fails when unboxed, and the catch below logs it.
            if (discounts.get(position).discountId == 0)
                myHolder.descriptionView.setText("Ninguno");
            else
                myHolder.descriptionView.setText(discounts.get(position).description);
            // Worked cases: min 5, max 0 gives "Min:5"; min 0, max 10 gives "Max: 10"; min 5, max
            // 10 gives "Min:5  Max:10". Min 5 with max -1 matches no inner branch and leaves the
            // line visible but empty.
            if (discounts.get(position).minimum > 0 || discounts.get(position).maximum > 0) {
                myHolder.limitView.setVisibility(View.VISIBLE);
                // Cleared first so that a reused holder does not keep the previous row's limit
                // text.
                myHolder.limitView.setText("");
                if (discounts.get(position).minimum > 0 && discounts.get(position).maximum == 0)
                    myHolder.limitView.setText("Min:" + discounts.get(position).minimum);
                else if (discounts.get(position).maximum > 0 && discounts.get(position).minimum == 0)
                    myHolder.limitView.setText("Max: " + discounts.get(position).maximum);
                else if (discounts.get(position).minimum > 0 && discounts.get(position).maximum > 0)
                    myHolder.limitView.setText("Min:" + discounts.get(position).minimum + "  Max:" + discounts.get(position).maximum);
            } else {
                myHolder.limitView.setText("");
                // GONE lets the row collapse instead of keeping room for the limit line.
                myHolder.limitView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView attaches the row itself while the parent's
        // layout params still apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_descuento, parent, false);
        DiscountViewHolder vh = new DiscountViewHolder(v);
        return vh;
    }

}
