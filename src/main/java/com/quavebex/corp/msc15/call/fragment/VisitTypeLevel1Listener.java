/*
 * Reacts to a choice in the first visit-type spinner. It saves the chosen id and name, then shows
 * or clears the lines card based on a flag in the row. It then reloads the second-level options
 * for that id: if rows exist it binds a new adapter and shows that container, and if none exist it
 * hides levels two and three and resets their stored values. Any exception is logged, and the
 * remaining steps are skipped.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import timber.log.Timber;

class VisitTypeLevel1Listener implements AdapterView.OnItemSelectedListener {
    final AppointmentFragment owner;

    VisitTypeLevel1Listener(AppointmentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, View v, int pos, long id) {
        try {
            appPedidos.currentMethod = "frmCitaInfo.spnTipVis.setOnItemSelectedListener.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";
            owner.changeVisitType("visit_type_level_1");
            // The spinner position is the cursor row: column 0 is the id, column 1 the display
            // name and column 2 a flag that equals 1 when the lines card applies.
            owner.tipoVisitaCursor.moveToPosition(pos);

            owner.database.touch();
            // Both values are written between touch and flush, the same bracket the other levels
            // use.
            owner.database.setVisitTypeLevel1(owner.tipoVisitaCursor.getInt(0), owner.tipoVisitaCursor.getString(1));
            owner.database.flush();

            boolean isVisible = owner.tipoVisitaCursor.getInt(2) == 1;
            if (isVisible) {
                owner.linesCard.setVisibility(View.VISIBLE);
            } else {
                // When the flag is not 1, the typed line counts are cleared on screen and zeroed
                // in storage, so the hidden card keeps no stale numbers.
                owner.linesCard.setVisibility(View.GONE);
                owner.newLinesInput.setText("");
                owner.portacionInput.setText("");
                owner.database.setNewLinesCount(0);
                owner.database.setPortacionCount(0);
            }

            // The previous level-two cursor is closed before the field is replaced, because the
            // new adapter is built on the new cursor.
            if (owner.cuentasCursor != null && !owner.cuentasCursor.isClosed()) {
                owner.cuentasCursor.close();
            }
            owner.cuentasCursor = owner.visitRepository.listTipvisNiv2(owner.tipoVisitaCursor.getInt(0));

            if (owner.cuentasCursor.getCount() > 0) {
                owner.tipoVisitaAdapter2 = new SimpleCursorAdapter(owner.context,
                        R.layout.spinerlayout, owner.cuentasCursor, owner.spinnerFromColumns, owner.spinnerToIds);
                owner.tipoVisitaAdapter2.setDropDownViewResource(R.layout.spinerlayoutdd);
                owner.tipoVisitaSpinner2.setAdapter(owner.tipoVisitaAdapter2);
                owner.niv2Container.setVisibility(View.VISIBLE);
            } else {
                // With no level-two rows, the level-three container and lines card are hidden as
                // well.
                owner.niv3Container.setVisibility(View.GONE);
                owner.niv2Container.setVisibility(View.GONE);
                owner.linesCard.setVisibility(View.GONE);

                // Level two is then stored as id 0 with an empty name, and both line counts are
                // reset.
                owner.database.setVisitTypeLevel2(0, "");
                owner.database.setNewLinesCount(0);
                owner.database.setPortacionCount(0);
            }

            owner.visitRepository.releaseDatabase();

            Timber.d("spnTipVis: %s", owner.tipoVisitaCursor.getString(1));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
