package com.quavebex.corp.orders;

import android.view.View;

/**
 * Finishes the frmActividadNot it was built with on any click.
 */
class ActivityNotCloseListener implements View.OnClickListener {
    final frmActividadNot v;

    ActivityNotCloseListener(final frmActividadNot fragment) {
        v = fragment;
    }

    @Override
    public void onClick(View vw) {
        v.finish();
    }
}
