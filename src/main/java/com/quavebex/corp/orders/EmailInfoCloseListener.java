package com.quavebex.corp.orders;

import android.view.View;

/**
 * Finishes the frmEmailInfo it was built with on any click.
 */
class EmailInfoCloseListener implements View.OnClickListener {
    final frmEmailInfo v;

    EmailInfoCloseListener(final frmEmailInfo fragment) {
        v = fragment;
    }

    @Override
    public void onClick(View vw) {
        v.finish();
    }
}
