package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

/**
 * Steps forward: from account selection to restore, from restoring to loading poll data, and from
 * loaded answers to saving.
 */
class NextItemClickListener2 implements View.OnClickListener {
    NextItemClickListener2(frmEncuestaVertical survey) {
        this.survey = survey;
    }

    final frmEncuestaVertical survey;

    @Override
    public void onClick(View v) {
        //*** Analytics ********************************************************
        survey.analyticsParams = new Bundle();
        survey.analyticsParams.putString("module_id", "dynamics_forms");
        survey.analyticsParams.putString("view_type", "vertical_view_type");
        survey.analytics.logEvent(survey.getApplicationContext(), "nav_to_next_item", survey.analyticsParams);

        // Flags are tested in this order, so only one branch runs per click.
        if (survey.awaitingRestore) {
            // Leaving account selection needs pendingCount above 0; otherwise an alert is shown
            // and the flags stay as they are.
            if (Globals.pendingCount > 0) {
                survey.previousButton.setVisibility(View.VISIBLE);
                survey.awaitingRestore = false;
                survey.restoringState = true;
                survey.accountList.setVisibility(View.GONE);
                survey.accountTitleView.setVisibility(View.GONE);
                survey.contentScroll.setVisibility(View.VISIBLE);
                survey.rightPanel.setVisibility(View.GONE);
                survey.reloadAnswers();
            }
            else {
                survey.showAlert(survey.accountRequiredMessage);
            }
        }
        else if (survey.restoringState) {
            survey.restoringState = false;
            survey.new PollData(null).execute();
        }
        else if (survey.answersLoaded) {
            // New and Draft, which have negative values, save under "Confirmar"; Pending and
            // Completed save under "EncuestasFinalizadas".
            if (!survey.status.isUnsaved()) {
                survey.saveAnswers("EncuestasFinalizadas");
            }
            else {
                survey.saveAnswers("Confirmar");
            }
        }
    }
}
