/*
 * Leaves search mode on the survey form by calling its hideSearch when the view is clicked.
 */
package com.quavebex.encuestasV2;

import android.view.View;

class FormActionListener implements View.OnClickListener {
    final frmEncuesta encuesta;

    FormActionListener(frmEncuesta paEncuesta) {
        this.encuesta = paEncuesta;
    }

    @Override
    public void onClick(View view) {
        encuesta.hideSearch();
    }
}
