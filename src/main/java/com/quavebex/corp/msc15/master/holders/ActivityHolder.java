/*
 * Caches the views of an activity row (description, contact, status text and icon, type icon and
 * hour) for the adapter to fill. bind makes a tap on the row pass its ReportRecord to the given
 * ActionListener.
 */
package com.quavebex.corp.msc15.master.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.corp.msc15.items.model.ReportRecord;
import com.quavebex.corp.msc15.master.callback.ActionListener;

import corp.msc.pro.R;

public class ActivityHolder {
    private View itemView;
    public TextView description;
    public TextView contact;
    public TextView status;
    public ImageView icon;
    public ImageView statusIcon;
    public TextView hour;

    public ActivityHolder(View view) {
        this.itemView = view;

        description = (TextView) itemView.findViewById(R.id.tvDesc);
        contact = (TextView) itemView.findViewById(R.id.tvContacto);
        status = (TextView) itemView.findViewById(R.id.tvEstado);
        icon = (ImageView) itemView.findViewById(R.id.ivIco);
        statusIcon = (ImageView) itemView.findViewById(R.id.ivEstado);
        hour = (TextView) itemView.findViewById(R.id.txtHoraAtencion);
    }

    /**
     * Each call replaces the row's click listener, so after recycling a tap reports the record
     * from the latest bind.
     */
    public void bind(final ReportRecord record, final ActionListener listener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction(record);
            }
        });
    }
}
