/*
 * Search button handler. It logs an analytics event, then switches the survey header into search
 * mode: the title, next button and right panel are hidden, the search box and cancel button are
 * shown, and the keyboard opens on the search box. It only changes visibility, and this listener
 * has no step that reverses it.
 */
package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

class SearchClickListener implements View.OnClickListener {
    SearchClickListener(frmEncuestaVertical survey) {
        this.survey = survey;
    }
    final frmEncuestaVertical survey;

    @Override
    public void onClick(View v) {
        //*** Analytics ********************************************************
        survey.eventParams = new Bundle();
        survey.eventParams.putString("module_id", "dynamics_forms");
        survey.eventParams.putString("view_type", "vertical_view_type");
        survey.analyticsLogger.logEvent(survey.getApplicationContext(), "search", survey.eventParams);

        survey.tvNomEncuesta.setVisibility(View.GONE);
        survey.btnNext.setVisibility(View.GONE);
        survey.flRight.setVisibility(View.GONE);

        survey.txtBuscar.setVisibility(View.VISIBLE);
        survey.btnCancel.setVisibility(View.VISIBLE);
        survey.showKeyboardFor(survey.txtBuscar);
    }
}
