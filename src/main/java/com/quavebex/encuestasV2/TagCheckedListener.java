/*
 * Like CheckedChangeListener, but reads the ids from the button's tag when the event fires: tag
 * "12,34" reports question 12 and answer 34. A missing or malformed tag makes the listener throw.
 */
package com.quavebex.encuestasV2;

import android.widget.CompoundButton;

class TagCheckedListener implements CompoundButton.OnCheckedChangeListener {
    TagCheckedListener(frmEncuestaVertical survey) {
        this.survey = survey;
    }
    final frmEncuestaVertical survey;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String[] tag = buttonView.getTag().toString().split(",");
        survey.onCheckBoxClicked(buttonView, Integer.valueOf(tag[0]), Integer.valueOf(tag[1]), isChecked);
    }
}
