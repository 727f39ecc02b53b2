/*
 * Caches the views of one route row and gives the row press feedback and click dispatch. The
 * constructor finds the route text, date text, right icon and add-button layout. It then installs
 * a touch listener that tints the icon white and swaps the layout's rounded background on press.
 * On release or cancel, it restores the blue-grey tint and the left-bordered background. bind
 * attaches a click listener that hands the row's item to a caller-supplied listener.
 */
package com.quavebex.corp.msc15.master.holders;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavebex.corp.msc15.items.model.ValueHolder;
import com.quavebex.corp.msc15.master.callback.ActionListener;

import corp.msc.pro.R;

public class RouteViewHolder {

    public TextView routeText;
    public TextView dateText;
    public ImageView rightIcon;
    protected RelativeLayout addButtonLayout;
    private View itemView;

    /**
     * The context is captured by the touch listener and supplies the colors and drawables for the
     * pressed and idle looks.
     */
    public RouteViewHolder(View itemView, final Context context){

        this.itemView = itemView;

        routeText = (TextView) itemView.findViewById(R.id.tvRuta);
        dateText = (TextView) itemView.findViewById(R.id.tvFecha);
        rightIcon = (ImageView) itemView.findViewById(R.id.btnIconoDerecho);
        addButtonLayout = (RelativeLayout) itemView.findViewById(R.id.layBtnAgregar);

        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // PRESSED
                        int sdk = android.os.Build.VERSION.SDK_INT;
                        rightIcon.setColorFilter(context.getResources().getColor(R.color.blanco));
                        addButtonLayout.setBackground( context.getResources().getDrawable(R.drawable.shape_square_rounded));
                        break;
                    // ACTION_UP has no break, so it falls through into the ACTION_CANCEL branch
                    // and both cases restore the idle look.
                    case MotionEvent.ACTION_UP:
                        // RELEASED
                    case MotionEvent.ACTION_CANCEL:
                        // CANCELLED

                        int sdk2 = android.os.Build.VERSION.SDK_INT;
                        rightIcon.setColorFilter(context.getResources().getColor(R.color.md_blue_grey_500));
                        addButtonLayout.setBackground( context.getResources().getDrawable(R.drawable.shape_square_rounded_border_left));
                        break;
                }
                // Returning false leaves the touch event unconsumed, so the click listener set in
                // bind still receives the tap.
                return false;
            }
        });
    }

    /**
     * Each call replaces the previous click listener, so a reused row reports only the item from
     * its latest bind.
     */
    public void bind(final ValueHolder item, final ActionListener<ValueHolder> listener) {
        itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listener.onAction(item);
            }
        });
    }

}
