/*
 * Long-press handler for a widget-config row. It asks the adapter's drag starter to begin dragging
 * that row's holder, because ReorderCallback turns long-press drag off.
 */
package com.quavebex.corp.msc15.helpers.adapters;

import android.view.View;

class ItemLongClickListener implements View.OnLongClickListener {
    final WidgetConfigAdapter adapter;
    final WidgetConfigAdapter.WidgetViewHolder holder;

    ItemLongClickListener(WidgetConfigAdapter adapter, WidgetConfigAdapter.WidgetViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View view) {
        adapter.dragStarter.startDrag(holder);
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
