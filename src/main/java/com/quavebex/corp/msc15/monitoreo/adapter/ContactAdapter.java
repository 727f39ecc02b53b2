/*
 * Binds monitored contacts to a RecyclerView list that has one header row at position 0, so data
 * item i sits at adapter position i + 1. Each data row shows a title and subtitle, the time
 * elapsed since the timestamp held in getUrl, a bitmap drawn from the title's first word, and a
 * battery percentage with a bucketed icon. Row clicks go through ItemClickListener to the fragment
 * held in fragmentRef. hideHeader and showHeader show or hide the header's spacer by rebinding row
 * 0.
 */
package com.quavebex.corp.msc15.monitoreo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.adapters.ItemListAdapter;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;
import com.quavebex.corp.msc15.monitoreo.fragment.MonitoreoFragment;
import com.quavebex.corp.msc15.monitoreo.model.MonitoreoData;

import corp.msc.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContactAdapter extends ItemListAdapter {

    /**
     * Read while binding the header to set the spacer's visibility; changing it only takes effect
     * after row 0 is rebound.
     */
    private boolean headerVisible = true;
    /**
     * Weak, so the adapter does not keep the fragment alive; ItemClickListener reads it directly
     * at click time.
     */
    WeakReference<FragmentCallback> fragmentRef;

    public ContactAdapter(Context context, ArrayList<?> itemList, ListType listType) {
        super(context, itemList, listType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Only header holders have headerHolder set, which is how this method tells the header row
        // apart from data rows.
        if (itemHolder.headerHolder != null) {
            itemHolder.headerHolder.spaceView.setVisibility(headerVisible?View.VISIBLE:View.GONE);
            itemHolder.headerHolder.position = position;
        } else {
            // Subtract one to skip the header: adapter position 1 maps to items index 0.
            MonitoreoData data = (MonitoreoData) this.items.get(position - 1);
            itemHolder.monitorHolder.position = position;
            // A new listener is attached on every bind, so the listener always matches the
            // holder's latest position.
            itemHolder.itemView.setOnClickListener(new ItemClickListener(this, itemHolder));
            itemHolder.monitorHolder.address.setSingleLine(false);
            itemHolder.monitorHolder.name.setText(data.getTitle());
            itemHolder.monitorHolder.address.setText(data.getSubtitle());
            TextView timeView = itemHolder.monitorHolder.time;

            String dateValue = data.getUrl();
            final String timeText;
            if (dateValue == null) {
                timeText = "";
            } else {
                // Every 'T' becomes a space before parsing, so a date and time joined by T can be
                // read in space-separated form.
                dateValue = dateValue.replace("T", " ");
                long now = System.currentTimeMillis();
                long then = AppComponents.dates.parseDateTimeMillis(dateValue);
                // Integer division gives whole minutes. A timestamp in the future gives a negative
                // value and also shows as "ahora". For example, 125 minutes shows "2 h" because
                // 125 / 60 is truncated to 2, and 45 minutes shows "45 min".
                long diffInMins = (now - then)/60000L;
                if (diffInMins<1) {
                    timeText = "ahora";
                } else if (diffInMins < 60) {
                    timeText = diffInMins +" min";
                } else {
                    timeText = diffInMins / 60 + " h";
                }
            }
            timeView.setText(timeText);
            itemHolder.monitorHolder.userImage.setImageBitmap(AppComponents.theme.renderMarkerBitmap(context, data.getTitle().split(" ")[0],false));

            // A count of -1 means there is no battery reading; any other value is shown as a
            // percentage.
            if (data.getCount() != -1) {
                itemHolder.monitorHolder.battery.setText(data.getCount()+"%");
                itemHolder.monitorHolder.battery.setVisibility(View.VISIBLE);
                itemHolder.monitorHolder.batteryIcon.setVisibility(View.VISIBLE);
                int p = data.getCount();
                boolean isCharging = data.isEnabled();
                int icon = 0;
                int x = 0;
                // Buckets the level: 90 and above maps to 100, 75–89 to 80, 40–74 to 50, and 15–39
                // to 20. Below 15, x stays 0. For example, 82 gives 80, which shows the charging
                // 80 icon when isEnabled is true.
                if (p >= 90) {
                    x = 100;
                } else if (p < 90 && p >= 75) {
                    x = 80;
                } else if (p < 75 && p >= 40) {
                    x = 50;
                } else if (p < 40 && p >= 15) {
                    x = 20;
                }

                switch (x) {
                    case 100:
                        icon = isCharging ?
                                R.drawable.ic_battery_charging_full_24dp
                                : R.drawable.ic_battery_full_24dp;
                        break;
                    case 80:
                        icon = isCharging ?
                                R.drawable.ic_battery_charging_80_24dp
                                : R.drawable.ic_battery_80_24dp;
                        break;
                    case 50:
                        icon = isCharging ?
                                R.drawable.ic_battery_charging_50_24dp
                                : R.drawable.ic_battery_50_24dp;
                        break;
                    case 20:
                        icon = isCharging ?
                                R.drawable.ic_battery_charging_20_24dp
                                : R.drawable.ic_battery_20_24dp;
                        break;
                    // Reached when x is 0, meaning a level below 15; the alert icon is shown
                    // whether or not the device is charging.
                    default:
                        icon = R.drawable.ic_battery_alert_24dp;
                }
                itemHolder.monitorHolder.batteryIcon.setImageResource(icon);
            } else {
                    // INVISIBLE rather than GONE, so the row layout keeps the battery's space.
                    itemHolder.monitorHolder.battery.setVisibility(View.INVISIBLE);
                    itemHolder.monitorHolder.batteryIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void hideHeader() {
        headerVisible = false;
        // Rebinds only the header row, so its spacer picks up the new visibility.
        notifyItemChanged(0);
    }

    public void showHeader() {
        headerVisible = true;
        notifyItemChanged(0);
    }

    /**
     * Stores the callback weakly and immediately calls toggleFab(1) on it. The callback must be a
     * MonitoreoFragment, or the cast throws.
     */
    public void setFragmentListener(FragmentCallback fragmentCallback) {
        this.fragmentRef = new WeakReference<>(fragmentCallback);
        ((MonitoreoFragment) this.fragmentRef.get()).toggleFab(1);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0; an empty list still shows the header.
        return items.size() + 1;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The data-row list type is the default; only view type 0 switches to the header type and
        // layout.
        ListType listType = ListType.ListaDeContactosMonitoreo;
        int layoutId;

        if (viewType == 0) {
            listType = ListType.HeaderItemMonitoreo;
            layoutId = R.layout.transparent_header_view;
        } else {
            layoutId = R.layout.item_lista_contacto_monitoreo;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view, context, listType);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header (type 0); every other position is a data row (type 1).
        return position == 0? 0:1;
    }

    public interface FragmentCallback {

    }
}
