/*
 * Makes the RadioButtons in a table row act as one group: a click unchecks every other button from
 * the second child on. On the vertical survey screen it also reports the choice using the tag of
 * the button given at construction. Any exception, such as a missing tag, is logged with Timber
 * and swallowed.
 */
package com.quavebex.encuestasV2;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;

import timber.log.Timber;

public class RadioRowClickListener implements View.OnClickListener {

    public RadioRowClickListener(TableRow row, RadioButton rb, Activity activity) {
        this.row = row;
        this.radio = rb;
        this.activity = activity;
    }

    private TableRow row;
    private RadioButton radio;
    private Activity activity;

    @Override
    public void onClick(View view) {
        try {
            int idRb = view.getId();

            // Starts at index 1, so the row's first child is never touched and need not be a
            // RadioButton.
            for(int i = 1; i<row.getChildCount(); i++) {
                int id = row.getChildAt(i).getId();
                if(id != idRb)
                    ((RadioButton) row.getChildAt(i)).setChecked(false);
            }

            // Only an activity whose class name contains "Vertical" is cast and notified; other
            // screens just get the unchecking.
            if(activity.getClass().getName().contains("Vertical")) {
                // Uses the stored button's tag, not the clicked view's. Tag "3,17" reports answer
                // 17 at position 3.
                String[] tag = radio.getTag().toString().split(",");
                ((frmEncuestaVertical)activity).onRadioButtonClicked(null, Integer.valueOf(tag[1]), Integer.valueOf(tag[0]));
            }
        } catch (Exception e) { Timber.e(e); }
    }
}
