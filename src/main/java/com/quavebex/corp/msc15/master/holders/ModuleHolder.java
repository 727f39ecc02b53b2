/*
 * Caches the views of a module row: a circular image, a name text and an on/off switch. It
 * attaches no listeners, so the switch behaviour is set by whatever code binds the row.
 */
package com.quavebex.corp.msc15.master.holders;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import corp.msc.pro.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ModuleHolder{
    public CircleImageView image;
    public AppCompatTextView name;
    public SwitchCompat toggle;

    public ModuleHolder(View view) {
        this.image = (CircleImageView) view.findViewById(R.id.img);
        this.name = (AppCompatTextView) view.findViewById(R.id.tvNombre);
        this.toggle = (SwitchCompat) view.findViewById(R.id.switchButton);
    }
}
