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
        items.clear();
        final FilterResults resultados = new FilterResults();

        if(constraint.length() == 0) {
            items.addAll(originalItems);
        } else  {
            String query = constraint.toString().toLowerCase().trim();

            for(final Metric i : originalItems) {
                if(i.getTitle().toLowerCase().contains(query))
                    items.add(i);
            }
        }

        resultados.values = items;
        resultados.count = items.size();

        return resultados;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        this.adapter.notifyDataSetChanged();
    }

}
