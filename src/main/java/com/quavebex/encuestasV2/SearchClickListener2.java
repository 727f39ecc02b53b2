package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

/**
 * Listens clicks in the search button.
 */
class SearchClickListener2 implements View.OnClickListener {
    final frmEncuesta encuesta;

    SearchClickListener2(frmEncuesta paEncuesta) {
        this.encuesta = paEncuesta;
    }

    @Override
    public void onClick(View view) {
        // A fresh Bundle is made each time, so parameters from earlier events are not carried
        // along.
        encuesta.eventParams = new Bundle();
        encuesta.eventParams.putString("module_id","dynamics_forms");
        encuesta.eventParams.putString("view_type","horizontal_view_type");
        encuesta.tracker.logEvent(encuesta.getApplicationContext(), "search", encuesta.eventParams);

        // Switches the bar to search mode: the title, next button and side panel are hidden, the
        // search field and cancel button are shown, and the keyboard opens on the field.
        encuesta.pollNameText.setVisibility(View.GONE);
        encuesta.nextButton.setVisibility(View.GONE);
        encuesta.rightPanel.setVisibility(View.GONE);
        encuesta.searchText.setVisibility(View.VISIBLE);
        encuesta.cancelButton.setVisibility(View.VISIBLE);
        encuesta.showKeyboard(encuesta.searchText);
    }
}
