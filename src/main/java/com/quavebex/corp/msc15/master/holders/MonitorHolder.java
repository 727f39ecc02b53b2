/*
 * Caches the views of a monitoring contact row for the adapter to fill: name, battery text and
 * icon, address, time and circular user image.
 */
package com.quavebex.corp.msc15.master.holders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import corp.msc.pro.R;

import de.hdodenhof.circleimageview.CircleImageView;

import org.osmdroid.views.MapView;

public class MonitorHolder {
    /**
     * Not set by the constructor, so it reads 0 until assigned.
     */
    public int position;

    public TextView name;
    public TextView battery;
    public TextView address;
    public TextView time;
    public AppCompatImageView batteryIcon;
    public CircleImageView userImage;

    /**
     * Each stored field is looked up by id from the row view, so a layout missing one of these ids
     * leaves that field null.
     */
    public MonitorHolder(View view) {
        this.name = (TextView) view.findViewById(R.id.txtNombre);
        this.battery = (TextView) view.findViewById(R.id.tvBatery);
        this.address = (TextView) view.findViewById(R.id.tvDireccion);
        this.time = (TextView) view.findViewById(R.id.txtTiempo);
        TextView buscar = (TextView) view.findViewById(R.id.txtBuscar);
        this.batteryIcon = (AppCompatImageView) view.findViewById(R.id.imgBatery);
        this.userImage = (CircleImageView) view.findViewById(R.id.imgUser);

        MapView map = (MapView) view.findViewById(R.id.map);
        View viewspace = view.findViewById(R.id.space);
    }
}
