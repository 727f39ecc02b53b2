/*
 * Binds each row as a route entry. The row's ValueHolder value is shown as a long-format date in
 * the app colour, the label is fixed to "Ruta", the click listener is wired only when one is set,
 * and the row is faded in.
 */
package com.quavebex.corp.msc15.rutas.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.items.model.ValueHolder;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.adapters.ItemListAdapter;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;

import java.util.ArrayList;

public class RouteAdapter extends ItemListAdapter {
    public RouteAdapter(Context context, ArrayList<?> list, ListType listType) {
        super(context, list, listType);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder genericViewHolder = (ItemViewHolder) holder;

        // Every item in the list must be a ValueHolder, or this cast throws.
        final ValueHolder valueHolder = (ValueHolder) items.get(position);

        genericViewHolder.routeHolder
                .dateText.setText(AppComponents.dates.formatDateLong(valueHolder.getValue()));
        genericViewHolder.routeHolder.dateText.setTextColor(AppComponents.dialogs.getAppColor(this.context));
        genericViewHolder.routeHolder.routeText.setText("Ruta");

        // With no listener set, bind is skipped and tapping the row does nothing.
        if (this.listener != null) {
            genericViewHolder.routeHolder.bind(valueHolder, this.listener);
        }

        AppComponents.dialogs.fadeIn(this.context, genericViewHolder.itemView);
    }
}
