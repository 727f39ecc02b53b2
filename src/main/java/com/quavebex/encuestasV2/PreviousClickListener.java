/*
 * Moves the survey form back one question. Each click logs a nav_to_previous_item analytics event,
 * hides the keyboard, then calls the form's static preguntaAnterior.
 */
package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

/**
 * Listens clicks in the previous button.
 */
class PreviousClickListener implements android.view.View.OnClickListener {
    final frmEncuesta encuesta;

    PreviousClickListener(frmEncuesta paEncuesta) {
        this.encuesta = paEncuesta;
    }

    @Override
    public void onClick(View view) {
        // A new Bundle replaces the form's shared analyticsParams, so no keys from earlier events
        // carry over.
        encuesta.analyticsParams = new Bundle();
        encuesta.analyticsParams.putString("module_id","dynamics_forms");
        encuesta.analyticsParams.putString("view_type","horizontal_view_type");
        encuesta.analytics.logEvent(encuesta.getApplicationContext(), "nav_to_previous_item", encuesta.analyticsParams);
        encuesta.ocultarTeclado();
        frmEncuesta.preguntaAnterior(encuesta);
    }
}
