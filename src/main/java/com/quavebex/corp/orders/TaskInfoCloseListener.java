package com.quavebex.corp.orders;

import android.view.View;

/**
 * Finishes the frmTareaInfo it was built with on any click.
 */
class TaskInfoCloseListener implements View.OnClickListener {
    final frmTareaInfo v;

    TaskInfoCloseListener(final frmTareaInfo fragment) {
        v = fragment;
    }

    @Override
    public void onClick(View vw) {
        v.finish();
    }
}
