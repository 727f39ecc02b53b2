/*
 * Caches the views of an account row and gives the row press feedback and click handling. The
 * constructor finds the account, nit, phone, image and icon views and attaches a touch listener
 * that restyles the add button area while the row is pressed. bind then attaches a click listener
 * that passes the row's AccountModel to the caller's ActionListener.
 */
package com.quavebex.corp.msc15.master.holders;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.master.callback.ActionListener;

import corp.msc.pro.R;

public class AccountHolder {
    private View itemView;
    public TextView account;
    public TextView nit;
    public TextView phone;
    public ImageView clientImage;
    public ImageView rightIcon;
    protected RelativeLayout addLayout;

    public AccountHolder(View view, final Context context) {
        this.itemView = view;

        this.account = (TextView) itemView.findViewById(R.id.tvCuenta);
        this.nit = (TextView) itemView.findViewById(R.id.tvNit);
        this.phone = (TextView) itemView.findViewById(R.id.rvTelefono);
        this.clientImage = (ImageView) itemView.findViewById(R.id.imgCliente);
        this.rightIcon = (ImageView) itemView.findViewById(R.id.btnIconoDerecho);
        this.addLayout = (RelativeLayout) itemView.findViewById(R.id.layBtnAgregar);

        // On press the right icon turns white and the add area gets a filled rounded shape; on
        // release or cancel the icon goes back to blue-grey and the area to the left-bordered
        // shape.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        int version = Build.VERSION.SDK_INT;
                        rightIcon.setColorFilter(context.getResources().getColor(R.color.blanco));
                        addLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_square_rounded));
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        int version = Build.VERSION.SDK_INT;
                        rightIcon.setColorFilter(context.getResources().getColor(R.color.md_blue_grey_500));
                        addLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_square_rounded_border_left));
                        break;
                    }
                }
                // Returning false leaves the touch unconsumed, so the click listener set by bind
                // still receives the tap.
                return false;
            }
        });
    }

    /**
     * Replaces any earlier click listener on the row, so a recycled row reports only the last
     * bound model; the listener must be non-null by the time the row is tapped.
     */
    public void bind(final AccountModel model, final ActionListener listener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction(model);
            }
        });
    }
}
