/*
 * Click handler whose only action is asking the vertical survey to hide the soft keyboard through
 * hideKeyboardFor2.
 */
package com.quavebex.encuestasV2;

import android.view.View;

class FormClickListener implements View.OnClickListener {
    final frmEncuestaVertical survey;

    FormClickListener(frmEncuestaVertical survey)
    {
        this.survey = survey;
    }

    @Override
    public void onClick(View v) {
        survey.hideKeyboardFor2();
    }
}
