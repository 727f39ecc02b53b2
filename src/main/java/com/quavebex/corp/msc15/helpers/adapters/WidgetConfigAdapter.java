/*
 * RecyclerView adapter for choosing and ordering the modules shown in the widget menu. A long
 * press calls the DragStarter to start a drag; the touch callback then calls moveItem, which
 * reorders the list, stores the new positions in the order database and reports the change. Each
 * row's toggle button adds its module to the widget or removes it through WidgetToggleListener.
 * That listener shares widgetCount, context, items and changeListener with this adapter. The
 * context must be the appPedidos application object, because it is cast to reach the database.
 */
package com.quavebex.corp.msc15.helpers.adapters;

import timber.log.Timber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.helpers.adapters.touch.DataChangeListener;
import com.quavebex.corp.msc15.helpers.adapters.touch.ReorderableAdapter;
import com.quavebex.corp.msc15.helpers.adapters.touch.SwipeableViewHolder;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Module;

import corp.msc.pro.R;

import java.util.List;

public class WidgetConfigAdapter extends RecyclerView.Adapter implements ReorderableAdapter {
    public List<Module> items;
    /**
     * Number of modules currently on the widget. The toggle listener raises and lowers it and caps
     * it at 5.
     */
    int widgetCount = 0;
    Context context;
    final DragStarter dragStarter;
    DataChangeListener changeListener;

    public WidgetConfigAdapter(Context context, List<Module> items, DragStarter dragStarter, int widgetCount) {
        this.context = context;
        this.items = items;
        this.dragStarter = dragStarter;
        this.widgetCount = widgetCount;
    }

    public void setChangeListener(DataChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Only the moved module and prev get new stored positions, which matches the whole order when
     * a move is one step between neighbours. Example: moving up from 2 to 1 in A,B,C,D,E removes
     * C, prev is B at 1, and C goes back in at 1. That gives A,C,B,D,E, with C stored at 1 and B
     * at 2.
     */
    public void moveItem(int fromPosition, int toPosition) {
        Module module = items.remove(fromPosition);

        // prev, the module that held toPosition, is read after the removal: one place up when
        // moving down.
        Module prev = items.get(toPosition > fromPosition ? toPosition - 1 : toPosition);

        // Example with A,B,C,D,E moving from 1 to 2: B is removed, prev is C and B goes to 2,
        // giving A,C,B,D,E.
        int target = toPosition;
        items.add(target, module);

        Timber.i("moviendo prev(" + module.getName() + ") a la posición " + target);
        Timber.i("moviendo prev(" + prev.getName() + ") a la posición " + fromPosition);
        // store the new positions of both modules in the widget menu
        ((appPedidos) context).getOrderDatabase().updateModuleOrder(module.getModuleId(), target, MenuPosition.WidgetMenu);
        ((appPedidos) context).getOrderDatabase().updateModuleOrder(prev.getModuleId(), fromPosition, MenuPosition.WidgetMenu);
        // changeListener must be set through setChangeListener before any move, because it is
        // called here without a null check.
        changeListener.onDataChanged();

        // Called after the list change so the RecyclerView animates the row to its new place.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final WidgetViewHolder vh = (WidgetViewHolder) holder;
        final Module item = items.get(position);

        vh.title.setText(item.getName());
        // Category 0 marks a module that is off the widget and greys its icon. Otherwise the
        // filter is cleared, because a recycled view may still carry the grey.
        if (item.getCategory() == 0) {
            vh.vibrateIcon.setColorFilter(AppComponents.dialogs.parseColorSafe("#AFB2BC"));
        } else {
            vh.vibrateIcon.clearColorFilter();
        }

        vh.cardView.setOnLongClickListener(new ItemLongClickListener(this, vh));
        // The listener captures the position at bind time. Both listeners are replaced on every
        // bind.
        vh.vibrateButton.setOnClickListener(new WidgetToggleListener(this, item, vh, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        WidgetViewHolder holder = null;
        try {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_widget_config, parent, false);
            holder = new WidgetViewHolder(v);
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return holder;
    }

    public class WidgetViewHolder extends RecyclerView.ViewHolder implements SwipeableViewHolder {
        CardView cardView;
        TextView title;
        LinearLayout vibrateButton;
        ImageView vibrateIcon;

        public WidgetViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.itemsConfig);
            title = itemView.findViewById(R.id.textViewTitle);
            TextView descripcion = itemView.findViewById(R.id.TextView02);
            vibrateButton = itemView.findViewById(R.id.btnVibrar);
            vibrateIcon = itemView.findViewById(R.id.imgVibrar);
        }

        public void onItemSelected() {
        }
    }

    /**
     * Lets a row's long press start a drag by hand, which ReorderCallback requires because it
     * turns long-press drag off.
     */
    public interface DragStarter {
        void startDrag(RecyclerView.ViewHolder viewHolder);
    }
}
