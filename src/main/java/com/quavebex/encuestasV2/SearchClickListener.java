package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

/**
 * Switches the header into search mode: the title, next button and right panel are hidden, and the
 * search field and cancel button are shown.
 */
class SearchClickListener implements View.OnClickListener {
    SearchClickListener(frmEncuestaVertical survey) {
        this.survey = survey;
    }
    final frmEncuestaVertical survey;

    @Override
    public void onClick(View v) {
        //*** Analytics ********************************************************
        survey.analyticsParams = new Bundle();
        survey.analyticsParams.putString("module_id", "dynamics_forms");
        survey.analyticsParams.putString("view_type", "vertical_view_type");
        survey.analytics.logEvent(survey.getApplicationContext(), "search", survey.analyticsParams);

        survey.surveyNameView.setVisibility(View.GONE);
        survey.nextButton.setVisibility(View.GONE);
        survey.rightPanel.setVisibility(View.GONE);

        survey.searchField.setVisibility(View.VISIBLE);
        survey.cancelButton.setVisibility(View.VISIBLE);
        // The keyboard is opened only after the search field has been made visible.
        survey.openKeyboard(survey.searchField);
    }
}
