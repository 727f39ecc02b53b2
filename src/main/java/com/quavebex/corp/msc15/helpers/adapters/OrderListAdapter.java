/*
 * Binds order records into the chat-style rows of the item list. Each row gets a summary, extra
 * text, a time or date stamp, a count badge and a click binding, and then fades in.
 */
package com.quavebex.corp.msc15.helpers.adapters;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.items.model.ItemRecord;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.adapters.ItemListAdapter;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;

import java.util.ArrayList;
import java.util.Date;

public class OrderListAdapter extends ItemListAdapter {

    public OrderListAdapter(@NonNull Context context, ArrayList<?> items, ListType listType) {
        super(context, items, listType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        ItemRecord record = (ItemRecord) items.get(position);

        itemViewHolder.chatHolder.name.setText(record.getSummary());
        itemViewHolder.chatHolder.message.setText(record.getExtra());

        // Only the time is shown when the record's date and now give the same compact date string.
        // So a record from today shows an hour, and an older one shows a day-first date.
        Date now = new Date();
        Date date = AppComponents.dialogs.parseDateTimeStrict(record.getUnit());

        if (AppComponents.dialogs.formatDateCompact(now).equals(AppComponents.dialogs.formatDateCompact(date))) {
            itemViewHolder.chatHolder.hour.setText(AppComponents.dialogs.formatTime(date) + " ");
        } else {
            // the default date is shown without text
            if (record.getUnit().trim().equals("2016-01-01 00:00:00")) {
                itemViewHolder.chatHolder.hour.setText("");
            } else {
                itemViewHolder.chatHolder.hour.setText(AppComponents.dates.formatDateDayFirst(record.getUnit()));
            }
        }

        // The badge shows only for a positive total. Zero or a negative total hides it with GONE,
        // so it takes no layout space. Rows are recycled, so both branches must set the
        // visibility.
        if (record.getTotal() > 0) {
            itemViewHolder.chatHolder.countLayout.setVisibility(View.VISIBLE);
            itemViewHolder.chatHolder.count.setText(String.valueOf(record.getTotal()));
        } else {
            itemViewHolder.chatHolder.countLayout.setVisibility(View.GONE);
        }

        // With no listener set, the row gets no click binding.
        if (listener != null) {
            itemViewHolder.chatHolder.bind(record, listener);
        }

        // This runs on every bind, so recycled rows animate again as they scroll in.
        AppComponents.dialogs.fadeIn(context, itemViewHolder.itemView);
    }
}
