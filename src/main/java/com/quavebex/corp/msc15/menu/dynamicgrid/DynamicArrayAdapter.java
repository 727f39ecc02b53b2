/*
 * Keeps a list of grid items and gives each one a stable id, numbered from 0 in the order the
 * constructor receives them. The ids are stored in a map keyed by the item itself, so reorder can
 * move an item to a new index without changing its id. Subclasses supply the views, and the column
 * count is only stored for callers.
 */
package com.quavebex.corp.msc15.menu.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DynamicArrayAdapter extends BaseAdapter implements ReorderableAdapter {
    private int idCounter = 0;
    /**
     * Keyed by item equality, so equal items share one entry and report the id given to the last
     * of them.
     */
    private HashMap<Object, Integer> idMap = new HashMap<Object, Integer>();
    private ArrayList<Object> items = new ArrayList<Object>();
    private int numColumns;

    public DynamicArrayAdapter(final Context context, final List<?> items, int numColumns) {
        this.numColumns = numColumns;
        for (Object item : items) {
            idMap.put(item, idCounter++);
        }
        this.items.addAll(items);
    }

    public int getNumColumns() {
        return numColumns;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // An out-of-range position returns -1 instead of throwing.
        if (position < 0 || position >= items.size()) {
            return -1;
        }
        Object item = getItem(position);
        return idMap.get(item);
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    /**
     * Removes first, then inserts at newPosition in the shortened list: on [A,B,C], reorder(0,2)
     * gives [B,C] and then [B,C,A]; a newPosition equal to the size is ignored.
     */
    public void reorder(int originalPosition, int newPosition) {
        if (newPosition < getCount()) {
            this.items.add(newPosition, items.remove(originalPosition));
            this.notifyDataSetChanged();
        }
    }

    public boolean canReorder(int position) {
        return true;
    }
}
