/*
 * Back button handler for the vertical survey that moves the three-stage flow one step back: from
 * the loaded survey to the introduction, and from the introduction to account selection. On the
 * account step it does nothing beyond logging the analytics event.
 */
package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

class PreviousItemClickListener implements View.OnClickListener {
    PreviousItemClickListener(frmEncuestaVertical survey) {
        this.survey = survey;
    }
    final frmEncuestaVertical survey;

    @Override
    public void onClick(View v) {
        //*** Analytics ********************************************************
        survey.eventParams = new Bundle();
        survey.eventParams.putString("module_id", "dynamics_forms");
        survey.eventParams.putString("view_type", "vertical_view_type");
        survey.analyticsLogger.logEvent(survey.getApplicationContext(), "nav_to_previous_item", survey.eventParams);

        // surveyLoaded is tested first, so if both flags are set, only the introduction is shown.
        if (survey.surveyLoaded) {
            survey.surveyLoaded = false;
            survey.onIntroStep = true;
            survey.showIntroduction();
        }
        else {
            if (survey.onIntroStep) {
                survey.onAccountStep = true;
                survey.onIntroStep = false;
                survey.surveyLoaded = false;
                survey.showAccountSelection();
            }
        }
    }
}
