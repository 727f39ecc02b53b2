/*
 * Shows and edits the notice settings of one activity (priority, notice date and periodicity),
 * read from the single-row temporary table TMPNOT and written back to it through the AgendaDao
 * setters. onCreateView builds the views, reads the caller's intent extras, opens the PRI cursor
 * that backs the priority spinner and wires listeners that save each change as it happens.
 * onResume and refresh then call loadNotification to fill the fields from TMPNOT. The priority
 * cursor is shared by the spinner adapter, loadNotification and the selection listener, so it must
 * exist before onResume runs. It is closed in onDestroyView.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.ActivityStatus;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.contract.Checkable;
import com.quavebex.corp.msc15.contract.Marker;
import com.quavebex.corp.msc15.contract.Tagged;
import com.quavebex.entidades.ContactInfo;
import com.quavebex.util.MscUtils;

import app.db.AgendaDao;

import corp.msc.pro.R;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificacionFragment extends Fragment implements Tagged, Checkable, Marker {

    private AppCompatSpinner prioritySpinner;
    private EditText dateInput;
    private EditText periodicityInput;
    /**
     * Taken from the intent extra "est". Values above 1 make every field read-only, and
     * trackPeriodicityEvent maps it to an ActivityStatus code.
     */
    private int status = 0;
    private AgendaDao db;
    /**
     * Also walked by loadNotification and onItemSelected to match priority ids, so it must stay
     * open while the view lives.
     */
    private Cursor priorityCursor;
    /**
     * Set only once db has been assigned in onCreateView, so onPause never calls refresh on a null
     * db.
     */
    private boolean dbOpened = false;

    /**
     * Stays null when the intent has no "tipo" extra, which is why every tracking call checks it
     * first.
     */
    ModuleEventTracker tracker;
    private String eventType;

    // obtiene desde la tabla temporal la configuracion actual
    private void loadNotification()
    {
        // Paired with the refresh in the finally block, so refresh runs even when the query or the
        // parsing throws.
        db.touch();

        Cursor cursor = null;
        try {
            // Only the first row is used. Its column 0 holds the priority id that is searched for
            // in the PRI cursor.
            cursor = db.rawQuery2("SELECT * FROM TMPNOT");
            if (cursor.moveToFirst()) {
                // PRI is sorted by description, so the spinner position must be found by id. For
                // example, rows with ids 3, 1, 2 and a stored id of 1 give position 1.
                int position = 0;
                if(priorityCursor.moveToFirst()) {
                    do {
                        if (priorityCursor.getInt(0) == cursor.getInt(0))
                            break;
                        position++;
                    } while (priorityCursor.moveToNext());
                }
                // Changing the selection here can fire onItemSelected, which writes the priority
                // back and tracks an event. A record without priority (idpri 0, e.g. a visit from
                // the server) matches no row and shows the first one, as the spinner starts.
                if (position == priorityCursor.getCount()) position = 0;
                // The second argument animates the change. The call can also fire onItemSelected,
                // as noted above.
                prioritySpinner.setSelection(position,true);
                // The stored fecavi value is converted to the display form that the date dialog
                // later parses back by fixed offsets.
                dateInput.setText(AppComponents.dialogs.formatDateTimeDisplay(cursor.getString(cursor.getColumnIndex("fecavi"))));
                periodicityInput.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("per"))));
            }
        } catch (Exception e) {
            // On failure the fields keep whatever they showed before.
            Logger.log(e);
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }

            db.refresh();
        }
    }

    @Override
    public void onPause()
    {
        if (dbOpened) {
            db.refresh();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // onCreateView opens a new cursor each time the view is recreated, so the old one is
        // closed here.
        if (priorityCursor != null) {
            priorityCursor.close();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        appPedidos.currentMethod = "NotificacionFragment.onResume()";
        super.onResume();
        // Runs on every resume, so changes made to TMPNOT while the fragment was paused are shown.
        loadNotification();
    }

    public boolean refresh() {
        loadNotification();
        return true;
    }

    @Override
    public boolean isChecked() {
        // Clearing focus fires the focus listener with hasFocus false, so the periodicity change
        // is tracked before the caller moves on. The check itself always passes.
        periodicityInput.clearFocus();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frm_not_actividad_fragment, container, false);

        AppComponents.dialogs.applyTheme(getActivity());

        // May be null. The code below handles that case, and status then defaults to 0.
        Bundle b = getActivity().getIntent().getExtras();

        prioritySpinner = (AppCompatSpinner) view.findViewById(R.id.spnPrioridad);
        dateInput = (EditText) view.findViewById(R.id.txtFechaIni);
        periodicityInput = (EditText) view.findViewById(R.id.txtPeriodicidad);

        FrameLayout calendarIcon = (FrameLayout) view.findViewById(R.id.icoCal);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rlFecIni);
        TextInputLayout TILFecha = (TextInputLayout) view.findViewById(R.id.tiFecIni);
        TextInputLayout TILPeriodicidad = (TextInputLayout) view.findViewById(R.id.tiPeriodicidad);
        AppComponents.dialogs.tintTextInputLayout(getContext(), TILFecha);
        AppComponents.dialogs.tintTextInputLayout(getContext(), TILPeriodicidad);
        dateInput.setHint("Fecha Aviso");
        String decimalChars = "0123456789";
        AppComponents.dialogs.setCharsFilter(decimalChars, periodicityInput, 2);
        // View.setBackground exists only from API 16, so older devices keep the layout's
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            calendarIcon.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));
        }
        if(b!=null){
            if(b.getString("tipo")!=null){
                // Maps the intent's "tipo" to the tracker's event type, for example "cit" to
                // "visits". An unknown value leaves eventType null, but a tracker is still
                // created.
                switch (b.getString("tipo")) {
                    case "call":
                        eventType = "call";
                        break;
                    case "cit":
                        eventType = "visits";
                        break;
                    case "task":
                        eventType = "task";
                        break;
                    case "mail":
                        eventType = "email";
                        break;
                }
                tracker = new ModuleEventTracker(getContext(), eventType);
            }
        }
        status = b != null ? b.getInt("est") : 0;

        // When read-only, the row gets no click listener, so the date dialog cannot be opened.
        if (status > 1) {
            calendarIcon.setVisibility(View.GONE);
            dateInput.setEnabled(false);
            periodicityInput.setEnabled(false);
            prioritySpinner.setEnabled(false);
        }
        else
        {
            rl.setOnClickListener(v -> {
                String d = dateInput.getText().toString();

                appPedidos.hideKeyboard(getActivity());
                appPedidos.currentMethod = "NotificacionFragment.fechaDialog(String fecha)";

                // el mismo bundle identifica el control en todos los eventos del calendario
                Bundle btn = new Bundle();
                // The same bundle is reused for the show, accept and cancel events of this dialog.
                btn.putString("show_calendar_id_control", "control_notification_date");
                if (tracker != null) tracker.trackEventWithBundle("show_calendar", btn);

                final AlertDialog dialog = AppComponents.dialogs.showDateDialog(getActivity(), "Seleccione la Fecha");
                dialog.show();

                final DatePicker dpFecha = dialog.findViewById(R.id.dpFecha);
                final TimePicker tpHora = dialog.findViewById(R.id.tpHora);

                // The text is read by fixed offsets in the layout "dd/MM/yyyy hh:mm AA". If it is
                // shorter than 19 characters, the AM/PM substring throws and "AM" is assumed.
                if (!d.equals("")) {
                    String tt;
                    try {
                        tt = d.substring(17, 19);
                    } catch (Exception e) {
                        Logger.log(e);
                        tt = "AM";
                    }
                    int mYear = Integer.parseInt(d.substring(6, 10));
                    // DatePicker months are zero-based, so the displayed month is reduced by one.
                    int mMonth = Integer.parseInt(d.substring(3, 5)) - 1;
                    int mDay = Integer.parseInt(d.substring(0, 2));
                    // The 12-hour value and its AM/PM suffix are converted to the 24-hour form
                    // that the TimePicker expects.
                    int mHour = AppComponents.dialogs.convertTo24Hour(Integer.parseInt(d.substring(11, 13)), false, tt);
                    int mMinute = Integer.parseInt(d.substring(14, 16));

                    dpFecha.updateDate(mYear, mMonth, mDay);
                    tpHora.setCurrentHour(mHour);
                    tpHora.setCurrentMinute(mMinute);
                }

                final Button ok = dialog.findViewById(R.id.btnOk);
                final Button cancel = dialog.findViewById(R.id.btnCancel);
                ok.setBackgroundColor(AppComponents.dialogs.getAppColor(getActivity().getApplicationContext()));
                cancel.setBackgroundColor(AppComponents.dialogs.getAppColor(getActivity().getApplicationContext()));

                cancel.setOnClickListener(v1 -> {
                    if (tracker != null) tracker.trackEventWithBundle("confirmation_cancel", btn);
                    dialog.dismiss();
                });

                ok.setOnClickListener(v12 -> {
                    if (tracker != null) tracker.trackEventWithBundle("confirmation_accept", btn);

                    try {

                        appPedidos.currentMethod = "NotificacionFragment.fechaDialog.ok.setOnClickListener.onClick(View v)";

                        dpFecha.requestFocus();
                        tpHora.requestFocus();

                        // The Date constructor takes the year minus 1900 and a zero-based month,
                        // so only the year needs adjusting.
                        Date dt = new Date(dpFecha.getYear() - 1900, dpFecha.getMonth(), dpFecha.getDayOfMonth(), tpHora.getCurrentHour(), tpHora.getCurrentMinute(), 0);

                        // The returned object carries two strings: getMobile is the value saved to
                        // the table and getName is the text shown in the field.
                        ContactInfo ci = MscUtils.buildDateStrings(dt, false);


                        db.setTmpNoticeDate(ci.getMobile());
                        dateInput.setText(ci.getName());

                        dialog.dismiss();
                    } catch (Exception e) {
                        // If saving throws, the dialog stays open and the field keeps its old
                        // text.
                        Logger.log(e);
                    }
                });
            });
        }

        db = ((appPedidos)getActivity().getApplicationContext()).getAgendaDao();
        // Sorted by description, which is why spinner positions never match ids directly.
        priorityCursor = db.rawQuery2("SELECT * FROM PRI ORDER BY _desc ASC");
        dbOpened = true;

        String[] from = new String[] {"_desc"};
        int[] to = new int[] { R.id.text1 };

        // CursorAdapter takes the item id from the _id column, and onItemSelected compares that id
        // with column 0 of the same cursor.
        ResourceCursorAdapter spinneradapter = new SimpleCursorAdapter(getContext(), R.layout.spinerlayout, priorityCursor, from, to);
        spinneradapter.setDropDownViewResource(R.layout.spinerlayoutdd);
        prioritySpinner.setAdapter(spinneradapter);
        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

                appPedidos.currentMethod = "NotificacionFragment.spnPrioridad.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";

                // Tracked before the save, and only when the activity is Creada or Programada.
                trackPeriodicityEvent("select_periodicy");

                try {
                    if (priorityCursor.moveToFirst()) {
                        do {
                            // Saves the matching row's id and its column 1 description. An id with
                            // no matching row saves nothing.
                            if (priorityCursor.getInt(0) == id) {

                                db.touch();

                                db.setTmpNoticePri(priorityCursor.getInt(0), priorityCursor.getString(1));

                                db.flush();
                                break;
                            }
                        } while (priorityCursor.moveToNext());
                    }
                } catch (Exception e) {
                    Logger.log(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        periodicityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {

                    appPedidos.currentMethod = "NotificacionFragment.txtPeriodicidad.afterTextChanged(Editable s)";

                    // Empty text is stored as 0. A value that fails to parse is logged and nothing
                    // is saved.
                    int pe = 0;
                    if (s.toString().trim().length() > 0) {
                        pe = Integer.valueOf(s.toString());
                    }

                    db.touch();

                    db.setTmpNoticePer(pe);
                    db.flush();
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        });

        periodicityInput.setOnFocusChangeListener((v, hasFocus) -> {
            EditText input = (EditText) v;
            // Called on both gaining and losing focus, with the flag passed along so the tracker
            // can tell them apart.
            if (tracker != null) tracker.trackTextChange(input, hasFocus, "add_periodicity");
        });


        // Runs after every listener is attached and after the first set of DAO calls of this
        // fragment.
        db.flush();
        AppComponents.theme.applyTheme(view, this, true);
        return view;
    }

    /**
     * Tracks priority changes under the fixed name "change_priority", with the caller's label as
     * the value. It does nothing without a tracker or when the status code maps to a state other
     * than Creada or Programada.
     */
    public void trackPeriodicityEvent(String variable) {
        List<ActivityStatus> list = new ArrayList<>();
        list.add(ActivityStatus.Creada);
        list.add(ActivityStatus.Programada);
        if (tracker != null && list.contains(ActivityStatus.fromCode(status))) {
            tracker.trackSelection("change_priority", variable);
        }
    }

}
