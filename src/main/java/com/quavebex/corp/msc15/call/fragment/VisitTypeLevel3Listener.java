/*
 * Handles a choice in the third visit-type spinner by saving the row's id and name, and then,
 * once, restoring a saved third-level id when hasNiv3 is set.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

import timber.log.Timber;

class VisitTypeLevel3Listener implements AdapterView.OnItemSelectedListener {
    final AppointmentFragment owner;

    VisitTypeLevel3Listener(AppointmentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, View v, int pos, long id)
    {
        try{
            appPedidos.currentMethod = "frmCitaInfo.spnTipVisNiv3.setOnItemSelectedListener.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";
            owner.changeVisitType("visit_type_level_3");
            owner.niv3Cursor.moveToPosition(pos);

            owner.database.touch();
            owner.database.setVisitTypeLevel3( owner.niv3Cursor.getInt(0),owner.niv3Cursor.getString(1));
            owner.database.flush();
        }catch (Exception e){
            Timber.e(e);
        }

        // This check sits outside the try, so the restore still runs when the write above threw;
        // the flag is cleared before setSelection, so a callback it triggers does not restore
        // again.
        if( owner.hasNiv3 ){
            owner.hasNiv3 = false;
            int positionNiv3 = AppComponents.dialogs.getCursorPositionById(owner.idTipoVisitaNiv3, owner.niv3Cursor);
            owner.tipoVisitaSpinner3.setSelection(positionNiv3,true);
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
