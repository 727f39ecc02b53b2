/*
 * Filters ProductAdapter rows by a case-insensitive substring match on name or region, then puts
 * the result into adapter.items and refreshes the list.
 */
package com.quavebex.corp.msc15.product.filter;

import android.text.TextUtils;
import android.widget.Filter;

import com.quavebex.corp.msc15.items.model.Ranking;
import com.quavebex.corp.msc15.product.adapter.ProductAdapter;

import java.util.ArrayList;

public class ProductFilter extends Filter {
    ProductAdapter adapter;
    ArrayList<Ranking> items;

    public ProductFilter(ArrayList<Ranking> items, ProductAdapter adapter) {
        this.adapter=adapter;
        this.items=items;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results=new FilterResults();
        // An empty or null constraint returns the source list object itself, not a copy.
        if(TextUtils.isEmpty(constraint))
        {
            results.count = items.size();
            results.values = items;
        }else{
            String upper = constraint.toString().toUpperCase();
            ArrayList<Ranking> filter=new ArrayList<>();

            Ranking item;
            for(int i=0;i<items.size();i++)
            {
                item = items.get(i);
                // For example "caf" becomes "CAF" and matches a name "Cafe"; name and region must
                // both be non-null.
                if(item.getName().toUpperCase().contains(upper) || item.getRegion().toUpperCase().contains(upper))
                {
                    filter.add(item);
                }
            }
            results.count = filter.size();
            results.values=filter;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // Swaps the adapter's list for the result and redraws every row.
        adapter.items = (ArrayList<Ranking>) filterResults.values;
        adapter.notifyDataSetChanged();
    }
}
