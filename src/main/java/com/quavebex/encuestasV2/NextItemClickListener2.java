/*
 * Forward button handler for the vertical survey. It steps a three-stage flow kept in the survey's
 * flags: account selection, then introduction, then the loaded survey. From the account step it
 * moves on only when Globals.pendingCount is positive, and otherwise shows the select-account
 * message. From the introduction it starts LoadSurveyTask, and once the survey is loaded it hands
 * off to handleAction.
 */
package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

class NextItemClickListener2 implements View.OnClickListener {
    NextItemClickListener2(frmEncuestaVertical survey) {
        this.survey = survey;
    }

    final frmEncuestaVertical survey;

    @Override
    public void onClick(View v) {
        //*** Analytics ********************************************************
        survey.eventParams = new Bundle();
        survey.eventParams.putString("module_id", "dynamics_forms");
        survey.eventParams.putString("view_type", "vertical_view_type");
        survey.analyticsLogger.logEvent(survey.getApplicationContext(), "nav_to_next_item", survey.eventParams);

        // The flags are tested in this order, so when none is set only the analytics event
        // happens.
        if (survey.onAccountStep) {
            if (Globals.pendingCount > 0) {
                survey.btnPrevious.setVisibility(View.VISIBLE);
                survey.onAccountStep = false;
                survey.onIntroStep = true;
                survey.lvCuentas.setVisibility(View.GONE);
                survey.tvTitleCuenta.setVisibility(View.GONE);
                survey.scContent.setVisibility(View.VISIBLE);
                survey.flRight.setVisibility(View.GONE);
                survey.showIntroduction();
            }
            else {
                survey.showToast2(survey.selectAccountMessage);
            }
        }
        else if (survey.onIntroStep) {
            // Only the intro flag is cleared here; this listener never sets surveyLoaded itself.
            survey.onIntroStep = false;
            survey.new LoadSurveyTask().execute();
        }
        else if (survey.surveyLoaded) {
            // Pending (0) and Completed (1) take the "EncuestasFinalizadas" action, while New (-2)
            // and Draft (-1), which are negative, take "Confirmar".
            if (!survey.status.isUnsaved()) {
                survey.handleAction("EncuestasFinalizadas");
            }
            else {
                survey.handleAction("Confirmar");
            }
        }
    }
}
