package com.quavebex.encuestasV2;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reloads the account list of the survey screen each time the search text changes; the list
 * methods read the filter from txtBuscar themselves.
 */
class SearchTextWatcher implements TextWatcher {
    final frmEncuesta encuesta;
    final frmEncuestaVertical survey;

    SearchTextWatcher(frmEncuesta encuesta) {
        this.encuesta = encuesta;
        this.survey = null;
    }

    SearchTextWatcher(frmEncuestaVertical survey) {
        this.encuesta = null;
        this.survey = survey;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (encuesta != null) {
            encuesta.loadAccountList();
        } else {
            survey.loadAccounts();
        }
    }
}
