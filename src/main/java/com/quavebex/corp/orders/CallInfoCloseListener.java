package com.quavebex.corp.orders;

import android.view.View;

/**
 * Finishes the frmLlamarInfo it was built with on any click.
 */
class CallInfoCloseListener implements View.OnClickListener {
    final frmLlamarInfo v;

    CallInfoCloseListener(final frmLlamarInfo fragment) {
        v = fragment;
    }

    @Override
    public void onClick(View vw) {
        v.finish();
    }
}
