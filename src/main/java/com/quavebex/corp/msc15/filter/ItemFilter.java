package com.quavebex.corp.msc15.filter;

import android.text.TextUtils;
import android.widget.Filter;

import com.quavebex.corp.msc15.agenda.adapters.ActivityListAdapter;
import com.quavebex.corp.msc15.items.model.ReportRecord;

import java.util.ArrayList;

/*
 * Clase que se encargará de manejar el filtrado de la lista segun
 * una cadena de busqueda ingresada en una caja de texto
 */
public class ItemFilter extends Filter {

    ArrayList<ReportRecord> items;    // Items
    ActivityListAdapter owner;        // Lista de Activitys

    // Constructor:
    public ItemFilter(ArrayList<ReportRecord> actList,ActivityListAdapter mowner) {
        owner     = mowner;
        items = actList;
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // A null or empty query returns the backing list itself, not a copy.
        if (!TextUtils.isEmpty(constraint)) {
            constraint = constraint.toString().toUpperCase();
            ArrayList<ReportRecord> ActL = new ArrayList<>();
            // Busqueda de los items que satisfagan el constraint
            for (int i = 0; i < items.size(); i++) {
                ReportRecord item = items.get(i);
                // Codes are compared after trimming. "cit", "mail" and "call" match on title or
                // detail, "task" matches on header or detail, and any other code is never
                // included.
                if (item.getCode().trim().equals("cit") || item.getCode().trim().equals("mail") || item.getCode().trim().equals("call")){
                    if (item.getTitle().toUpperCase().contains(constraint) || item.getDetail().toUpperCase().contains(constraint)) {
                        ActL.add(item);
                    }
                }else if (item.getCode().trim().equals("task")){
                    if (item.getHeader().toUpperCase().contains(constraint) || item.getDetail().toUpperCase().contains(constraint)) {
                        ActL.add(items.get(i));
                    }

                }

            }   // for
            filterResults.count  = ActL.size();
            filterResults.values = ActL;
        } else {
            filterResults.count  = items.size();
            filterResults.values = items;
        }
        return filterResults;
    }

    // Metodo que muestra los items filtrados y genera la respectiva notificacion:
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Runs on the UI thread and swaps the adapter's list before asking it to refresh.
        owner.items =  (ArrayList<ReportRecord>) results.values;
        owner.notifyDataSetChanged();
    }

}
