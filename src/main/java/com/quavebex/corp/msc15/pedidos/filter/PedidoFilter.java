/*
 * Narrows a list of Metric items to those whose title contains the typed text, ignoring case. The
 * constructor keeps a copy of the list as the source for every search and also holds the list
 * object itself, which publishResults clears and refills in place before notifying the adapter.
 */
package com.quavebex.corp.msc15.pedidos.filter;

import android.widget.Filter;

import com.quavebex.corp.msc15.items.model.Metric;
import com.quavebex.corp.msc15.pedidos.adapters.OrderListAdapter;

import java.util.ArrayList;

public class PedidoFilter extends Filter {

    private OrderListAdapter adapter;
    private ArrayList<Metric> originalItems;
    private ArrayList<Metric> items;

    public PedidoFilter(OrderListAdapter adapterV, ArrayList<Metric> listV) {
        this.adapter = adapterV;
        this.originalItems = new ArrayList<>(listV);
        items = listV;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        final ArrayList<Metric> filtered = new ArrayList<>();
        final FilterResults resultados = new FilterResults();

        // An empty constraint restores every original item; otherwise the trimmed, lower-cased
        // text is matched against each lower-cased title.
        if(constraint.length() == 0) {
            filtered.addAll(originalItems);
        } else  {
            String query = constraint.toString().toLowerCase().trim();

            for(final Metric i : originalItems) {
                if(i.getTitle().toLowerCase().contains(query))
                    filtered.add(i);
            }
        }

        resultados.values = filtered;
        resultados.count = filtered.size();

        return resultados;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The list is refilled in place because the adapter is notified about that same object
        // rather than given a new one.
        items.clear();
        items.addAll((ArrayList<Metric>) results.values);
        this.adapter.notifyDataSetChanged();
    }

}
