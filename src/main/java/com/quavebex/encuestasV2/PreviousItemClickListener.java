package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

/**
 * Steps back through the form states: from loaded answers to restoring, and from restoring to
 * account selection.
 */
class PreviousItemClickListener implements View.OnClickListener {
    PreviousItemClickListener(frmEncuestaVertical survey) {
        this.survey = survey;
    }
    final frmEncuestaVertical survey;

    @Override
    public void onClick(View v) {
        //*** Analytics ********************************************************
        survey.analyticsParams = new Bundle();
        survey.analyticsParams.putString("module_id", "dynamics_forms");
        survey.analyticsParams.putString("view_type", "vertical_view_type");
        survey.analytics.logEvent(survey.getApplicationContext(), "nav_to_previous_item", survey.analyticsParams);

        // If answers are loaded, they are reloaded in restoring state. If restoring, account
        // selection is shown. With neither flag set, the click only logs analytics.
        if (survey.answersLoaded) {
            survey.answersLoaded = false;
            survey.restoringState = true;
            survey.reloadAnswers();
        }
        else {
            if (survey.restoringState) {
                survey.awaitingRestore = true;
                survey.restoringState = false;
                survey.answersLoaded = false;
                survey.showAccountSelection();
            }
        }
    }
}
