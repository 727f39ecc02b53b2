/*
 * Filters a list of accounts by text. Filter calls performFiltering off the UI thread, and it
 * matches against a snapshot taken at construction. publishResults then writes the matches back
 * into the list passed to the constructor and tells the adapter to redraw. The constructor copies
 * that list but also keeps a reference to it, so the caller's list changes in place on every
 * filter.
 */
package com.quavebex.corp.msc15.cuentas.filter;

import android.widget.Filter;

import com.quavebex.corp.msc15.cuentas.adapter.CuentasAdapter;
import com.quavebex.corp.msc15.items.model.AccountModel;

import java.util.ArrayList;

public class CuentasFilter extends Filter
{
    private CuentasAdapter adapter;
    private ArrayList<AccountModel> originalItems;
    private ArrayList<AccountModel> filteredItems;

    public CuentasFilter(CuentasAdapter adapter, ArrayList<AccountModel> items)
    {
        this.adapter = adapter;
        // This is a snapshot copy, so each filter searches every account present when the filter
        // was built, not only the last matches.
        originalItems = new ArrayList<>(items);
        filteredItems = items;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence)
    {
        final ArrayList<AccountModel> matches = new ArrayList<>();
        final FilterResults results = new FilterResults();
        if (charSequence.length() == 0)
        {
            matches.addAll(originalItems);
        }
        else
        {
            // The pattern is lowercased and trimmed, so matching ignores case and outer spaces;
            // e.g. input " 555 " becomes "555" and matches phone "555-1234". Whitespace-only input
            // passes the length check but trims to empty, which every field contains, so all
            // accounts match.
            String filterPattern = charSequence.toString().toLowerCase().trim();
            for (AccountModel item : originalItems)
            {
                // An account matches if the pattern occurs anywhere in its name, phone or NIT.
                if (item.getNombre().toLowerCase().contains(filterPattern) || item.getTelefono().toLowerCase().contains(filterPattern) || item.getNit().toLowerCase().contains(filterPattern))
                {
                    matches.add(item);
                }
            }
        }
        results.values = matches;
        results.count = matches.size();

        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults)
    {
        // The adapter's list is refilled here, on the UI thread, from the matches found.
        filteredItems.clear();
        filteredItems.addAll((ArrayList<AccountModel>) filterResults.values);
        adapter.notifyDataSetChanged();
    }
}
