/*
 * Handles a choice in the second visit-type spinner in the same way as level one. It saves the
 * row's id and name, closes and reloads the level-three cursor for that id, and then binds or
 * hides the level-three spinner. A one-time hasNiv2 flag lets the owner restore a saved
 * second-level id by moving the spinner to its row.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import timber.log.Timber;

class VisitTypeLevel2Listener implements AdapterView.OnItemSelectedListener {
    final AppointmentFragment owner;

    VisitTypeLevel2Listener(AppointmentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, View v, int pos, long id)
    {
        try{
            appPedidos.currentMethod = "frmCitaInfo.spnTipVisNiv2.setOnItemSelectedListener.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";
            owner.changeVisitType("visit_type_level_2");
            // cuentasCursor holds the level-two rows loaded by the level-one listener; pos indexes
            // into it, with column 0 the id and column 1 the name.
            owner.cuentasCursor.moveToPosition(pos);

            owner.database.touch();
            owner.database.setVisitTypeLevel2( owner.cuentasCursor.getInt(0), owner.cuentasCursor.getString(1));
            owner.database.flush();

            if (owner.niv3Cursor != null && !owner.niv3Cursor.isClosed()) {
                owner.niv3Cursor.close();
            }
            owner.niv3Cursor = owner.visitRepository.listTipvisNiv3(owner.cuentasCursor.getInt(0));

            if (owner.niv3Cursor.getCount() > 0) {
                owner.tipoVisitaAdapter3 = new SimpleCursorAdapter(owner.context,
                        R.layout.spinerlayout, owner.niv3Cursor, owner.spinnerFromColumns, owner.spinnerToIds);
                owner.tipoVisitaAdapter3.setDropDownViewResource(R.layout.spinerlayoutdd);
                owner.tipoVisitaSpinner3.setAdapter(owner.tipoVisitaAdapter3);
                owner.niv3Container.setVisibility(View.VISIBLE);
            } else {
                owner.niv3Container.setVisibility(View.GONE);
                // With no level-three rows, the stored level three is reset to id 0 and an empty
                // name.
                owner.database.setVisitTypeLevel3( 0, "");
            }

            // The flag is cleared before setSelection, so any selection callback it triggers does
            // not repeat the restore; getCursorPositionById maps the saved idTipoVisitaNiv2 to a
            // row of the current cursor.
            if( owner.hasNiv2 ) {
                owner.hasNiv2 = false;
                int positionNiv2 = AppComponents.dialogs.getCursorPositionById(owner.idTipoVisitaNiv2, owner.cuentasCursor);
                owner.tipoVisitaSpinner2.setSelection(positionNiv2,true);
            }

            // This is reached only when nothing above threw; on an exception, the error is logged
            // and this release is skipped.
            owner.visitRepository.releaseDatabase();
        }catch (Exception e){
            Timber.e(e);
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
