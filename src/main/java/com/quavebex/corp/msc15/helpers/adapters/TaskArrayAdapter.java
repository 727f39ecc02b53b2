/*
 * ArrayAdapter for a task list that reuses row views through a holder kept in the view's tag. Each
 * row gets the item's text, a formatted date and a status label. The label has a small trailing
 * icon chosen from the item's count value.
 */
package com.quavebex.corp.msc15.helpers.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.items.model.ItemInfo;

import corp.msc.pro.R;

import java.util.ArrayList;

public class TaskArrayAdapter extends ArrayAdapter<ItemInfo> {
    LayoutInflater inflater;
    private ArrayList<ItemInfo> items = new ArrayList<>();
    private Context context;

    public TaskArrayAdapter(ArrayList<ItemInfo> data, Context context) {
        super(context, R.layout.itemtarea, data);
        this.items = data;
        inflater = LayoutInflater.from(context);

        this.context = context;
    }

    public void onPositionChanged(int position) {

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TaskViewHolder holder;
        ItemInfo item = items.get(position);
        // A new row is inflated only when no recycled view is passed in. Its three text views are
        // looked up once and kept in the holder, which is set as the tag, so later calls just read
        // the tag back.
        if (view == null) {
            holder = new TaskViewHolder();
            view = inflater.inflate(R.layout.itemtarea, parent, false);
            holder.descriptionView = (TextView) view.findViewById(R.id.tvDesc);
            holder.contactView = (TextView) view.findViewById(R.id.tvContacto);
            holder.statusView = (TextView) view.findViewById(R.id.tvEstado);
            view.setTag(holder);

        } else {
            holder = (TaskViewHolder) view.getTag();
        }
        holder.descriptionView.setText(item.getImageUrl());
        holder.contactView.setText(AppComponents.dialogs.formatDateTimeDisplay(item.getTitle()));

        // Stays null for unknown status codes, which skips the icon step below.
        Drawable image = null;
        // Status codes 1 to 4 map to labels and icons, and 1 and 4 share the same icon. Any other
        // value clears the status text and icon.
        switch (item.getCount()) {
            case 1:
                holder.statusView.setText("Programada  ");
                image = context.getResources().getDrawable(R.drawable.proceso);
                break;
            case 2:
                holder.statusView.setText("Realizada  ");
                image = context.getResources().getDrawable(R.drawable.aplicado);
                break;
            case 3:
                holder.statusView.setText("Cancelada  ");
                image = context.getResources().getDrawable(R.drawable.cancel);
                break;
            case 4:
                holder.statusView.setText("Iniciada  ");
                image = context.getResources().getDrawable(R.drawable.proceso);
                break;
            default:
                holder.statusView.setText("");
                holder.statusView.setCompoundDrawables(null, null, null, null);
                break;
        }


        if (image != null) {
            // setCompoundDrawables draws nothing without bounds, so the bounds are set first, at
            // 16 by 16 pixels. The icon goes in the right-hand slot.
            image.setBounds(0, 0, 16, 16);
            holder.statusView.setCompoundDrawables(null, null, image, null);
        }
        return view;
    }

    /**
     * Holds the row's text views so getView does not repeat findViewById on recycled rows.
     */
    private class TaskViewHolder {
        TextView descriptionView;
        TextView contactView;
        TextView statusView;
    }
}
