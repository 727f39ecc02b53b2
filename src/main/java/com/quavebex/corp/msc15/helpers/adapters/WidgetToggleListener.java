/*
 * Click handler for a widget-config row's toggle button. It flips the module's category between 0
 * (off the widget, grey icon) and 1 (on the widget) and keeps the adapter's widgetCount at 5 or
 * less. It then saves or removes the module's widget-menu entry in the order database and calls
 * the adapter's change listener.
 */
package com.quavebex.corp.msc15.helpers.adapters;

import android.view.LayoutInflater;
import android.view.View;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Module;

class WidgetToggleListener implements View.OnClickListener {
    final WidgetConfigAdapter adapter;
    final Module item;
    final WidgetConfigAdapter.WidgetViewHolder holder;
    /**
     * The position is fixed when the row is bound and may be stale after a row is moved.
     */
    final int position;

    WidgetToggleListener(WidgetConfigAdapter adapter, Module item, WidgetConfigAdapter.WidgetViewHolder holder, int position) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (item.getCategory() == 0) {
            // the widget holds at most 5 elements
            if (adapter.widgetCount + 1 <= 5) {
                holder.vibrateIcon.clearColorFilter();
                adapter.widgetCount++;
                item.setCategory(1);
                // The entry is saved at the module's current index in the list, found with
                // indexOf, not at the position captured at bind time.
                try { ((appPedidos) adapter.context).getOrderDatabase().saveMenuConfig(item.getModuleId(), MenuPosition.WidgetMenu.getCode(), ((appPedidos) adapter.context).getPackageId(), adapter.items.indexOf(item), item.getState());
                adapter.changeListener.onDataChanged(); } catch (Exception ignored) {}
            } else {
                // At the limit, nothing changes and a message box is shown instead.
                LayoutInflater layoutInflater = LayoutInflater.from(adapter.context);
                AppComponents.dialogs.showMsgboxInflater("El limite de elementos del widget es de 5", adapter.context, layoutInflater);
            }
        } else {
            // The icon, count and category change before the database call, so they stay changed
            // even if the removal throws.
            holder.vibrateIcon.setColorFilter(AppComponents.dialogs.parseColorSafe("#AFB2BC"));
            adapter.widgetCount--;
            item.setCategory(0);
            try { ((appPedidos) adapter.context).getOrderDatabase().removeModule(item.getModuleId(), MenuPosition.WidgetMenu.getCode());
            adapter.changeListener.onDataChanged(); } catch (Exception ignored) {}
        }
    }
}
