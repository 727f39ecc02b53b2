/*
 * Switches the survey form's header into search mode. It logs a search analytics event, hides the
 * title and the next and accept buttons, shows the search field and cancel button, and opens the
 * keyboard on the search field.
 */
package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

/**
 * Listens clicks in the search button.
 */
class SearchClickListener2 implements View.OnClickListener {
    final frmEncuesta encuesta;

    SearchClickListener2(frmEncuesta paEncuesta) {
        this.encuesta = paEncuesta;
    }

    @Override
    public void onClick(View view) {
        // The form's shared analyticsParams gets a fresh Bundle holding only these two keys.
        encuesta.analyticsParams = new Bundle();
        encuesta.analyticsParams.putString("module_id","dynamics_forms");
        encuesta.analyticsParams.putString("view_type","horizontal_view_type");
        encuesta.analytics.logEvent(encuesta.getApplicationContext(), "search", encuesta.analyticsParams);

        encuesta.tvNomEncuesta.setVisibility(View.GONE);
        encuesta.btnNext.setVisibility(View.GONE);
        encuesta.btnAceptar.setVisibility(View.GONE);
        encuesta.txtBuscar.setVisibility(View.VISIBLE);
        encuesta.btnCancel.setVisibility(View.VISIBLE);
        // Runs after the field is made visible so the keyboard opens for a shown view.
        frmEncuesta.showKeyboard(encuesta, encuesta.txtBuscar);
    }
}
