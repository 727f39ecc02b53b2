/*
 * Forwards a checkbox change to the survey, together with the question and answer ids of the
 * option record given at construction, so each option needs its own listener instance.
 */
package com.quavebex.encuestasV2;

import android.widget.CompoundButton;

import com.quavebex.encuestasV2.model.AnswerRecord;

class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    CheckedChangeListener(frmEncuestaVertical frmencuestavertical, AnswerRecord optionsread) {
        this.survey = frmencuestavertical;
        this.option = optionsread;
    }

    final frmEncuestaVertical survey;
    final AnswerRecord option;

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        survey.onCheckBoxClicked(compoundbutton, option.idQuestion, option.idAnswer, flag);
    }
}
