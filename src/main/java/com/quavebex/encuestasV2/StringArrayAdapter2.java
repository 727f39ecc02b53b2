/*
 * Array adapter for string items in a spinner or list. Both overrides pass straight to
 * ArrayAdapter, so the row and the dropdown row each show an item's text in the given layout
 * resource.
 */
package com.quavebex.encuestasV2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class StringArrayAdapter2 extends ArrayAdapter<String> {

    StringArrayAdapter2(frmEncuestaVertical _encuesta, Context context, int resource, String []items)
    {
        super(context, resource, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
