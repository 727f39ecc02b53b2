/*
 * Shows and edits the notes of one row in the CIT table, which is picked by the "IdMovil" intent
 * extra. onCreate loads the stored notes into the text field. The save menu item writes the
 * trimmed text back through AgendaDao and closes the screen. An "est" extra of 2 or 3 makes the
 * screen read-only: the field is disabled and the save item is hidden. This relies on onCreate
 * setting estado before the options menu is built. Focus changes on the field are reported to a
 * ModuleEventTracker under "visits".
 */
package com.quavebex.corp.msc15.actividades.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.call.fragment.ModuleEventTracker;
import com.quavebex.corp.msc15.master.frmMasterPage;

import corp.msc.pro.R;

import app.db.AgendaDao;

import logging.core.Logger;

public class frmCompromisos extends frmMasterPage {

    /**
     * Stays null when the intent has no "IdMovil" extra; string concatenation then puts the text
     * null into the query.
     */
    private String idMovil;
    /**
     * Copied from the "est" extra, 0 by default; the values 2 and 3 lock the field and hide the
     * save item.
     */
    private int estado = 0;
    private EditText notesInput;
    private AgendaDao database;
    private ModuleEventTracker focusLogger;

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmCompromisos.onCreate(Bundle savedInstanceState)";
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).inflate(R.layout.frm_compromisos, contenidoLayout);
        if (getIntent().getExtras() != null && getIntent().hasExtra("IdMovil")) {
            idMovil = getIntent().getExtras().getString("IdMovil");
        }
        database = ((appPedidos) getApplicationContext()).getAgendaDao();
        focusLogger = new ModuleEventTracker(getApplicationContext(), "visits");
        notesInput = findViewById(R.id.txtCompromisos);
        TextInputLayout notesLayout = findViewById(R.id.tiCompromisos);
        ((RelativeLayout) findViewById(R.id.llAgregar)).setVisibility(View.GONE);
        AppComponents.dialogs.tintTextInputLayout(this, notesLayout);
        AppComponents.dialogs.setTrimmedInputLength("", notesInput, 4000);
        estado = getIntent().getIntExtra("est", 0);
        // In read-only states the field also stops taking focus or clicks, so no focus events
        // reach the tracker.
        if (estado == 3 || estado == 2) {
            notesInput.setEnabled(false);
            notesInput.setFocusable(false);
            notesInput.setClickable(false);
        }
        notesInput.setOnFocusChangeListener((v, hasFocus) -> {
            focusLogger.trackTextChange((EditText) v, hasFocus, "add_compromises");
        });
        Cursor notesCursor = null;
        try {
            // Quotes are doubled so the id cannot break out of the SQL literal
            String safeIdMovil = idMovil == null ? null : idMovil.replace("'", "''");
            notesCursor = database.rawQuery2("SELECT notas FROM CIT Where IdMovil = '" + safeIdMovil + "'");
            // A missing row leaves the field empty, and so does a stored value whose text is
            // literally "null".
            if (notesCursor.moveToFirst() && !notesCursor.getString(0).equals("null")) {
                notesInput.setText(notesCursor.getString(0));
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        } finally {
            if (notesCursor != null) {
                notesCursor.close();
            }
            // Runs after the cursor is closed, whether or not the query succeeded.
            database.refresh();
        }
        AppComponents.dialogs.applyTheme((Activity) this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 500 is the one onOptionsItemSelected handles as save.
        menu.add(0, 500, 1, "Guardar").setIcon(R.drawable.ic_save_white_24dp).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (estado == 3 || estado == 2) {
            menu.findItem(500).setVisible(false);
            return true;
        }
        menu.findItem(500).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, such as navigation, go to the base page.
        if (item.getItemId() != 500) {
            return super.onOptionsItemSelected(item);
        }
        // Clearing focus first lets the focus listener report the edit before the text is read.
        notesInput.clearFocus();
        // Input that is empty or only whitespace is rejected with a message; nothing is saved and
        // the screen stays open.
        if (notesInput.getText().toString().trim().length() == 0) {
            AppComponents.dialogs.showMsgboxInflater("Debe ingresar las notas", this, getLayoutInflater());
            return true;
        }
        try {
            database.setCitNotes(idMovil, notesInput.getText().toString().trim());
        } catch (Exception ex) {
            Logger.logException(ex);
            // On failure the user sees a message and the screen stays open, so the text is not
            // lost.
            AppComponents.dialogs.showMsgboxInflater("No se pudieron guardar las notas", this, getLayoutInflater());
            return true;
        }
        // The screen closes only after the save succeeded.
        finish();
        return true;
    }
}
