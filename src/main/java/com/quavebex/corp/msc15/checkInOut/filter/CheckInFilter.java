/*
 * Narrows the account list shown by an AccountAdapter to the entries that match a search text.
 * performFiltering scans a private snapshot of all accounts and keeps those whose name, code or
 * address contains the text. publishResults then copies the matches into the list the adapter
 * displays and refreshes it.
 */
package com.quavebex.corp.msc15.checkInOut.filter;

import android.widget.Filter;

import com.quavebex.corp.msc15.checkInOut.adapters.AccountAdapter;
import com.quavebex.corp.msc15.items.model.AccountModel;

import java.util.ArrayList;

public class CheckInFilter extends Filter {
    private AccountAdapter adapter;
    private ArrayList<AccountModel> originalItems;
    private ArrayList<AccountModel> items;

    public CheckInFilter(AccountAdapter adapter, ArrayList<AccountModel> originalItems) {
        this.adapter = adapter;
        // Snapshot taken once; every filter searches this copy, never the narrowed list. items
        // keeps the caller's list itself, so publishResults rewrites it in place on the main
        // thread and then notifies.
        this.originalItems = new ArrayList<>(originalItems);
        this.items = originalItems;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        ArrayList<AccountModel> filtered = new ArrayList<>();
        FilterResults results = new FilterResults();
        // An empty query returns every account in the snapshot, which is how clearing the search
        // box restores the full list.
        if (charSequence.length() == 0) {
            filtered.addAll(originalItems);
        } else {
            // The query is lowercased and trimmed, but the fields are only lowercased. For
            // example, " Norte " becomes "norte" and matches a name of "Zona NORTE".
            String filterPattern = charSequence.toString().toLowerCase().trim();
            for (AccountModel IA : originalItems) {
                if (IA.getNombre().toLowerCase().contains(filterPattern) || IA.codigo.toLowerCase().contains(filterPattern)
                || IA.direccion.toLowerCase().contains(filterPattern)) {
                    filtered.add(IA);
                }
            }
        }
        results.values = filtered;
        results.count = filtered.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The adapter's own list is cleared and refilled rather than replaced, so the adapter
        // keeps the same list object and only its contents change.
        items.clear();
        items.addAll((ArrayList<AccountModel>) results.values);
        adapter.notifyDataSetChanged();
    }
}
