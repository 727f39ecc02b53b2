/*
 * Caches the views of a chat contact row: name, count with its frame layout, message and hour.
 * bind makes a tap on the row pass its ItemRecord to the given ActionListener.
 */
package com.quavebex.corp.msc15.master.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavebex.corp.msc15.items.model.ItemRecord;
import com.quavebex.corp.msc15.master.callback.ActionListener;

import corp.msc.pro.R;

public class ChatHolder {
    private View itemView;
    public TextView name;
    public FrameLayout countLayout;
    public TextView count;
    public TextView message;
    public TextView hour;

    public ChatHolder(View view) {
        this.itemView = view;

        this.name = (TextView) itemView.findViewById(R.id.txtNombre);
        this.countLayout = (FrameLayout) itemView.findViewById(R.id.flCount);
        this.count = (TextView) itemView.findViewById(R.id.tvCount);
        this.message = (TextView) itemView.findViewById(R.id.tvMensaje);
        this.hour = (TextView) itemView.findViewById(R.id.tvHora);
    }

    /**
     * The listener is captured at bind time and called on tap, so it must not be null; rebinding a
     * recycled row replaces the earlier record.
     */
    public void bind(final ItemRecord item, final ActionListener listener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction(item);
            }
        });
    }
}
