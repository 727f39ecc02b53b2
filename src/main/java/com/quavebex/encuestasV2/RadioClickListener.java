/*
 * Forwards a radio click to the survey with the button's parent RadioGroup, the option's answer id
 * and the index given at construction. The cast needs the clicked view to sit directly inside a
 * RadioGroup.
 */
package com.quavebex.encuestasV2;

import android.view.View;
import android.widget.RadioGroup;

import com.quavebex.encuestasV2.model.AnswerRecord;

class RadioClickListener implements View.OnClickListener {
    RadioClickListener(frmEncuestaVertical frmencuestavertical, AnswerRecord optionsread, int i) {
        this.survey = frmencuestavertical;
        this.option = optionsread;
        this.position = i;
    }
    final frmEncuestaVertical survey;
    final AnswerRecord option;
    final int position;

    @Override
    public void onClick(View view) {
        survey.onRadioButtonClicked((RadioGroup)view.getParent(), option.idAnswer, position);
    }
}
