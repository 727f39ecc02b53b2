/*
 * Turns a view click into a Callback.onItemSelected call carrying the position fixed at
 * construction, so one shared Callback can tell which handler fired.
 */
package com.quavebex.corp.msc15.common.listener;

import android.view.View;

public final class ClickHandler
        implements View.OnClickListener {

    public interface Callback {
        void onItemSelected(int position, View view);
    }
    final Callback callback;
    final int position;

    public ClickHandler(Callback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onItemSelected(position, v);
    }

}
