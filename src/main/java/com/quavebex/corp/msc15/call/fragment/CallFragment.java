/*
 * Edits one call record through a temporary table. onCreateView copies the stored call, or an
 * empty one when the intent's _id is 0 or absent, into TMPCALL, and onResume fills the form from
 * that row. Each edit to subject, description and date is written straight back to TMPCALL, so the
 * table, not the widgets, is what gets validated and saved. SaveTask, CancelTask and ApplyTask run
 * validateAndSaveCall in the background with status 1, 3 or 2; it checks the row, inserts or
 * updates the real call and starts a sync, then the task closes the screen. The host activity is
 * used as a frmActividad for its speed-dial, labels and messages.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actividades.Activity.frmActividad;
import com.quavebex.corp.msc15.actions.ActivityStatus;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.contract.Checkable;
import com.quavebex.corp.msc15.contract.Marker;
import com.quavebex.corp.msc15.cuentas.frmListaCuentasActivity;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.CallRecord;
import com.quavebex.entidades.ContactInfo;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MscUtils;

import app.ui.dialog.ProgressDialogCompat;
import app.db.AgendaDao;
import app.db.DataDao;
import app.db.OrderDatabase;
import logging.core.Logger;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallFragment extends Fragment implements Checkable, Marker{

    /**
     * setSaveMenuVisible does nothing while this is null.
     */
    Menu menu;

    /**
     * Holds TMPCALL and the stored calls; it is bracketed by touch, then refresh or flush, around
     * each read and write in this class.
     */
    private AgendaDao callDatabase;
    private EditText contactField;
    private EditText subjectField;
    private EditText startDateField;
    private EditText descriptionField;
    /**
     * Set only when the host is a frmActividad; supplies the validation messages, module label,
     * reminder check and speed-dial used below.
     */
    frmActividad activity;
    private Context context;
    private DataDao accountsDatabase;
    private TextInputLayout contactLayout;
    private OrderDatabase appSettings;
    private RelativeLayout contactRow;
    private RelativeLayout dateRow;
    Bundle extras;
    /**
     * The call as loaded in onCreateView. validateAndSaveCall compares the TMPCALL values against
     * it to tell which fields the user changed.
     */
    private CallRecord callData;
    /**
     * Taken from the intent's _id extra. 0 means a new call, which validateAndSaveCall inserts
     * instead of updating.
     */
    private int callId =0;
    private ModuleEventTracker tracker;


    /**
     * Read-only mode: hides the contact and date rows so their pickers can't be opened, stops
     * subject and description from taking input and hides the save item.
     */
    private void lockFields()
    {
        contactRow.setVisibility(View.GONE);
        dateRow.setVisibility(View.GONE);
        subjectField.setEnabled(false);
        subjectField.setFocusable(false);
        descriptionField.setEnabled(false);
        descriptionField.setFocusable(false);
        setSaveMenuVisible(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        appPedidos.currentMethod="frmLlamarInfo.setData()";
        String contactName;
        Cursor c=null;

        callDatabase.touch();

        try{
            // Only the first TMPCALL row is read. The contact name is resolved from the cont and
            // idcont columns, and an empty name is shown as a single space.
            c=callDatabase.rawQuery2("SELECT * FROM TMPCALL");
            if (c.moveToFirst())
            {
                contactName = AppComponents.dialogs.getAccountName(c.getString(c.getColumnIndex("cont")), context.getApplicationContext(), Integer.parseInt(c.getString(c.getColumnIndex("idcont"))));

                contactField.setText(contactName.equals("") ? " " : contactName);
                subjectField.setText(c.getString(c.getColumnIndex("asn")));
                // The date column is formatted for display only when it is non-empty, so a new
                // call leaves the field blank and falls into the default below.
                if (!c.getString(c.getColumnIndex("fec")).equals(""))
                    startDateField.setText(AppComponents.dialogs.formatDateTimeDisplay(c.getString(c.getColumnIndex("fec"))));
                descriptionField.setText(c.getString(c.getColumnIndex("_desc")));
            }

            // A blank or single-space date defaults to the next hour. buildDateStrings returns
            // three forms: the name is shown in the field, the mobile is stored as the call date
            // and the phone as the notice date. Notice priority 3 "ALTA" and period 2 are set with
            // it.
            if (startDateField.getText().length() == 0 || startDateField.getText().toString().equals(" "))
            {
                callDatabase.touch();
                ContactInfo start_times = MscUtils.buildDateStrings(MscUtils.getNextHourDate(), true);
                startDateField.setText(start_times.getName());
                callDatabase.setTmpCallDate(start_times.getMobile());
                callDatabase.setTmpNoticeDate(start_times.getPhone());
                callDatabase.setTmpNoticePri(3,"ALTA");
                callDatabase.setTmpNoticePer(2);
                callDatabase.flush();
            }

        } catch (Exception e){
            Logger.log(e);
        } finally {
            // The cursor is closed and the database refreshed even when a column lookup or parse
            // throws. Errors are only logged, so the form stays usable.
            if (c!=null) c.close();
            callDatabase.refresh();
        }
    }

    /**
     * Reads the contact id from TMPCALL, then the mobile (cel) and landline (tel) numbers from
     * CNTAS, and offers them in a chooser; tapping one dials it. Null or blank numbers are
     * skipped, so the list holds zero, one or two trimmed entries, mobile first.
     */
    public void loadPhoneNumbers(){
        String cel, tel;
        cel = tel = "";
        boolean tiene_cel, tiene_tel;
        tiene_cel = tiene_tel = false;
        Cursor c1, c2;
        c1 = c2 = null;
        final List<String> items = new ArrayList<>();

        callDatabase.touch();
        try {
            c1 = callDatabase.rawQuery2("Select idcont from TMPCALL");

            if (c1.moveToFirst()){
                // Inner try, so the accounts database is released in its own finally, apart from
                // the call database.
                try {
                    c2 = accountsDatabase.runQuery("Select cel, tel from CNTAS where _id="+c1.getInt(0));

                    if (c2.moveToFirst()){
                        if (c2.getString(0) != null && !c2.getString(0).trim().equals("")) {
                            cel = c2.getString(0).trim();
                            tiene_cel = true;
                        }
                        if (c2.getString(1) != null && !c2.getString(1).trim().equals("")) {
                            tel = c2.getString(1).trim();
                            tiene_tel = true;
                        }

                        if (tiene_cel)
                            items.add(cel);
                        if (tiene_tel)
                            items.add(tel);
                    }
                } catch (Exception e) {
                    Logger.log(e);
                } finally {
                    if (c2!=null) c2.close();
                    accountsDatabase.releaseDatabase();
                }
            }
        } catch (Exception e){
            Logger.log(e);
        } finally {
            if (c1!=null) c1.close();
            callDatabase.refresh();
        }

        // position indexes items, so the cel-then-tel order above decides which number each row
        // dials.
        AdapterView.OnItemClickListener result = (parent, view, position, id) -> {
            tracker.trackEvent("launch_call");
            AppComponents.device.dial(context, items.get(position));
        };

        getActivity().getLayoutInflater();
        AppComponents.dialogs.createIntentFor("Seleccione el Número", items, context, result);

    }

    @Override
    public boolean isChecked() {
        // Starts the save in the background and returns true at once, before validation or the
        // save has finished. The task reports the outcome itself.
        new SaveTask().execute();
        return true;
    }

    public void setSaveMenuVisible(boolean visible)
    {
        // 1100 is the id of the save menu item
        if (menu != null && menu.findItem(1100) != null)
            menu.findItem(1100).setVisible(visible);
    }




    /**
     * Builds the form and wires every listener. The call is copied into TMPCALL and loaded into
     * callData before any listener can write to TMPCALL; onResume later fills the fields from that
     * copy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frm_fragment_llamada, container, false);

        context = getContext();

        // Without extras callId stays 0 and the screen edits a new call.
        if (getActivity().getIntent().getExtras() != null) {
            extras = getActivity().getIntent().getExtras();
            callId = extras.getInt("_id");
        }

        tracker = new ModuleEventTracker(context, "call");

        appPedidos application = (appPedidos) context.getApplicationContext();

        callDatabase = application.getAgendaDao();
        accountsDatabase = application.getDataDao();
        appSettings = application.getOrderDatabase();

        try {
            // A failed copy is only logged. loadCall still runs, so callData is set for the change
            // checks in validateAndSaveCall.
            callDatabase.copyCallToTmp(callId);
        } catch (Exception e) {
            Logger.log(e);
        }

        callData = callDatabase.loadCall(callId);

        extras = getActivity().getIntent().getExtras();
        if (getActivity() instanceof frmActividad) {
            activity = (frmActividad) getActivity();
        }

        contactField = (EditText)   v.findViewById(R.id.txtContacto);
        subjectField =  (EditText)  v.findViewById(R.id.txtAsunto);
        startDateField =  (EditText)  v.findViewById(R.id.txtFecIni);
        descriptionField = (EditText)  v.findViewById(R.id.txtDescripcion);

        FrameLayout flright = (FrameLayout) v.findViewById(R.id.flright);
        FrameLayout icoCal = (FrameLayout) v.findViewById(R.id.icoCal);

        // Caps the subject at 100 and the description at 1000 characters.
        AppComponents.dialogs.setTrimmedInputLength("", subjectField, 100);
        AppComponents.dialogs.setTrimmedInputLength("", descriptionField, 1000);

        contactLayout = (TextInputLayout) v.findViewById(R.id.tiContacto);
        TextInputLayout tiAsunto = (TextInputLayout) v.findViewById(R.id.tiAsunto);
        TextInputLayout tiFecIni = (TextInputLayout) v.findViewById(R.id.tiFecIni);
        TextInputLayout tiDescripcion = (TextInputLayout) v.findViewById(R.id.tiDescripcion);

        AppComponents.dialogs.tintTextInputLayout(context, contactLayout);
        AppComponents.dialogs.tintTextInputLayout(context, tiAsunto);
        AppComponents.dialogs.tintTextInputLayout(context, tiFecIni);
        AppComponents.dialogs.tintTextInputLayout(context, tiDescripcion);

        flright.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));
        icoCal.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));

        contactRow = (RelativeLayout) v.findViewById(R.id.rlContacto);
        dateRow = (RelativeLayout) v.findViewById(R.id.rlFecIni);

        // A new call (_id 0) starts with the save item hidden.
        if (extras != null && extras.getInt("_id") == 0)
            setSaveMenuVisible(false);

        // Opens the account list with the calls module code as parent and forwards all intent
        // extras. Because onResume rereads TMPCALL, a contact stored there while the list is open
        // shows up when this screen resumes.
        contactRow.setOnClickListener(view -> {
            tracker.trackEvent("show_account list");

            Intent intent = new Intent(context, frmListaCuentasActivity.class);
            intent.putExtra("idModuloPadre", Section.Llamadas.getCode());
            intent.putExtra("nombreModulo",  "Lista de " + AppComponents.dialogs.getModuleName(context.getApplicationContext(), Section.Cuentas));
            intent.putExtras(extras);

            startActivity(intent);

        });

        dateRow.setOnClickListener(view -> {
            String ts = startDateField.getText().toString();

            appPedidos.hideKeyboard(getActivity());

            appPedidos.currentMethod="frmEmailInfo.fechaDialog(String fecha)";

            Button btncan, btnok;
            String ampm;

            Bundle id = new Bundle();
            id.putString("show_calendar_id_control", "control_start_date");

            tracker.trackEventWithBundle("show_calendar", id);
            final AlertDialog alertDialog = AppComponents.dialogs.showDateDialog(getActivity(), "Seleccione la Fecha");

            alertDialog.show();

            DatePicker datePicker = (DatePicker) alertDialog.findViewById(R.id.dpFecha);
            TimePicker timePicker = (TimePicker) alertDialog.findViewById(R.id.tpHora);

            // The field text is read by fixed positions: 0-1 day, 3-4 month, 6-9 year, 11-12 hour,
            // 14-15 minute and 17-18 the AM/PM marker. If the text is too short for the marker, AM
            // is assumed. DatePicker months are zero-based, hence the minus one, and the 12-hour
            // value is turned into 24-hour form using the marker.
            if (!ts.equals("")) {
                try {
                    ampm = ts.substring(17, 19);
                } catch (Exception e) {
                    Logger.log(e);
                    ampm = "AM";
                }

                datePicker.updateDate(Integer.parseInt(ts.substring(6, 10)), Integer.parseInt(ts.substring(3, 5)) - 1, Integer.parseInt(ts.substring(0, 2)));

                timePicker.setCurrentHour(AppComponents.dialogs.convertTo24Hour(Integer.parseInt(ts.substring(11, 13)), false, ampm));
                timePicker.setCurrentMinute(Integer.parseInt(ts.substring(14, 16)));
            }

            btnok = (Button) alertDialog.findViewById(R.id.btnOk);
            btncan = (Button) alertDialog.findViewById(R.id.btnCancel);
            btnok.setBackgroundColor(AppComponents.dialogs.getAppColor(context.getApplicationContext()));
            btncan.setBackgroundColor(AppComponents.dialogs.getAppColor(context.getApplicationContext()));

            btncan.setOnClickListener(view1 ->
            {
                tracker.trackEventWithBundle("confirmation_cancel", id);
                alertDialog.dismiss();
            });

            btnok.setOnClickListener(view1 -> {
                tracker.trackEventWithBundle("confirmation_accept", id);
                try {

                    datePicker.requestFocus();
                    timePicker.requestFocus();

                    // The deprecated java.util.Date constructor counts years from 1900 and takes a
                    // zero-based month. So the picker's year is offset by 1900 and its month is
                    // passed unchanged; seconds are fixed at 0. The three resulting strings are
                    // shown and stored as in onResume.
                    ContactInfo start_times = MscUtils.buildDateStrings(new java.util.Date(datePicker.getYear() - 1900,
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute(),
                            0), true );

                    startDateField.setText(start_times.getName());
                    callDatabase.setTmpCallDate(start_times.getMobile());
                    callDatabase.setTmpNoticeDate(start_times.getPhone());
                    callDatabase.flush();

                    alertDialog.dismiss();

                } catch (Exception e) {
                    Logger.log(e);
                }
            });
        });

        // Each subject edit is written to TMPCALL as it happens, so validateAndSaveCall, which
        // reads only TMPCALL, sees the latest text.
        subjectField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    callDatabase.touch();
                    callDatabase.setTmpCallAsn(s.toString());
                    callDatabase.flush();
                } catch (Exception e) {
                    Logger.log(e);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Same write-through for the description, into the _desc column that onResume and
        // validateAndSaveCall read.
        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    callDatabase.touch();
                    callDatabase.setTmpCallDesc(s.toString());
                    callDatabase.flush();
                } catch (Exception e) {
                    Logger.log(e);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Focus gain and loss on the subject are reported to the tracker under add_subject, with
        // the field itself.
        subjectField.setOnFocusChangeListener((view, hasFocus) -> {
            EditText editText = (EditText) view;
            tracker.trackTextChange(editText, hasFocus, "add_subject");
        });

        descriptionField.setOnFocusChangeListener((view, hasFocus) -> {
            EditText editText = (EditText) view;
            tracker.trackTextChange(editText, hasFocus, "add_description");

        });

        // The est extra is mapped to an ActivityStatus, and the switch is on its ordinal. Ordinals
        // 2 and 3 make the form read-only, 4 only hides the date row, and any other value leaves
        // it editable. Reordering the enum constants would change this mapping.
        switch (ActivityStatus.fromCode((extras.getInt("est"))).ordinal()) {
            case 2:
                lockFields();
                break;
            case 3:
                lockFields();
                break;
            case 4:
                dateRow.setVisibility(View.GONE);
                break;
        }

        // The contact hint comes from configurable labels in the settings database. A failure
        // there is only logged and keeps the layout's own hint.
        Etiquetas etiquetas = MscUtils.parseEtiquetas(appSettings);

        try {
            contactLayout.setHint(String.format("%s", etiquetas.getLblCuenta()));
        } catch (Exception e) {
            Logger.log(e);
        }

        // Context.getColor exists from API 23; older devices use the Resources variant. The same
        // three colours tint the mini buttons and their titles.
        int[] colorArray = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ?  new int[]{   context.getColor(R.color.fab_green_light),
                context.getColor(R.color.fab_orange_dark),
                context.getColor(R.color.fab_light_blue)
        }
                : new int[]{   getResources().getColor(R.color.fab_green_light),
                getResources().getColor(R.color.fab_orange_dark),
                getResources().getColor(R.color.fab_light_blue)
        };

        activity.fabSpeedDial.setMiniFabBackgroundTintList(colorArray);
        activity.fabSpeedDial.setMiniFabTitleTextColorArray(colorArray);

        // The speed-dial is made visible only for an existing call whose est equals Programada's
        // code. The menu listener below is attached in every case.
        if (callId != 0 && extras.getInt("est") == ActivityStatus.Programada.getCode())
            activity.fabSpeedDial.setVisibility(View.VISIBLE);

        activity.fabSpeedDial.setMenuListener(new TaskFabMenuListener(this));
        AppComponents.dialogs.applyTheme(getActivity());

        return v;
    }

    /**
     * Lets the background tasks log under this fragment's tracker.
     */
    public void logEvent(String eventId) {
        tracker.trackEvent(eventId);
    }

    /**
     * Saves with status 1. doInBackground maps the text from validateAndSaveCall to 0 when it is
     * blank (success) and to 1 otherwise. On the UI thread, onPostExecute closes the progress
     * dialog, then either confirms and finishes the activity or shows the error text kept in
     * result.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialogCompat progressDialog;
        /**
         * Assigned in doInBackground on every run, so onPostExecute always shows the validation or
         * exception text, not this initial value.
         */
        String result = "easy";

        @Override
        protected Integer doInBackground(Void... params) {

            appPedidos.currentMethod="frmActividad.guardar.doInBackground(Void... params)";

            result = validateAndSaveCall(1);

            int success;
            if (result.trim().length() == 0) {
                success = 0 ;
                logEvent("save_activitiy");
            } else {
                success = 1 ;
            }

            return success;

        }

        @Override
        protected void onPostExecute(Integer i) {

            appPedidos.currentMethod="frmActividad.guardar.onPostExecute(Integer i)";

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (i==0) {
                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText + " Almacenada", context, getActivity().getLayoutInflater());
                getActivity().finish();
            } else
                AppComponents.dialogs.showMsgboxInflater(result, context, getActivity().getLayoutInflater());
        }

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod="frmActividad.guardar.onPreExecute()";
            try {
                progressDialog = new ProgressDialogCompat(context, context.getString(R.string.app_name) , "Guardando " + activity.moduleLabelText + "...");
                progressDialog.show();
            } catch (Exception e)
            {
                Logger.log(e);
            }
        }

    }

    /**
     * Same flow as SaveTask with status 3. On success it also clears notification 1539 before
     * confirming and closing the screen.
     */
    @SuppressLint("StaticFieldLeak")
    class CancelTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialogCompat  progressDialog;
        String result = "easy";

        @Override
        protected Integer doInBackground(Void... params) {

            appPedidos.currentMethod="frmActividad.anular.doInBackground(Void... params)";

            result = validateAndSaveCall(3);

            int success;
            if (result.trim().length() == 0) {
                success = 0 ;
                logEvent("cancel_activity");
            } else {
                success = 1 ;
            }

            return success;

        }

        @Override
        protected void onPostExecute(Integer i) {

            appPedidos.currentMethod="frmActividad.anular.onPostExecute(Integer i)";
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (i==0) {

                AppComponents.dialogs.clearNotification(context.getApplicationContext(), 1539);

                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText + " Cancelada", context, getActivity().getLayoutInflater());

                getActivity().finish();
            } else {
                AppComponents.dialogs.showMsgboxInflater(result, context, getActivity().getLayoutInflater());
            }
        }

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod="frmActividad.anular.onPreExecute()";

            try {
                progressDialog = new ProgressDialogCompat(context, context.getString(R.string.app_name) , "Cancelando " + activity.moduleLabelText + "...");
                progressDialog.show();
            } catch (Exception e) {
                Logger.log(e);
            }
        }

    }

    /**
     * Same flow with status 2, clearing the same notification on success. This task also wraps the
     * whole validation and commit in touch and flush on the call database.
     */
    @SuppressLint("StaticFieldLeak")
    class ApplyTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialogCompat progressDialog;
        String result = "easy";

        @Override
        protected Integer doInBackground(Void... params) {

            appPedidos.currentMethod="frmActividad.aplicar.doInBackground(Void... params)";

            callDatabase.touch();

            result = validateAndSaveCall(2);

            int success;
            if (result.trim().length() == 0) {
                logEvent("finish_activity");
                success = 0 ;
            } else {
                success = 1 ;
            }

            callDatabase.flush();

            return success;

        }

        @Override
        protected void onPostExecute(Integer i) {

            appPedidos.currentMethod="frmActividad.aplicar.onPostExecute(Integer i)";
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (i==0) {

                AppComponents.dialogs.clearNotification(context.getApplicationContext(), 1539);

                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText + " Realizada", context, getActivity().getLayoutInflater());

                getActivity().finish();
            } else {
                AppComponents.dialogs.showMsgboxInflater(result, context, getActivity().getLayoutInflater());
            }
        }

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod="frmActividad.aplicar.onPreExecute()";

            try {
                progressDialog = new ProgressDialogCompat(context, context.getString(R.string.app_name) , "Realizando " + activity.moduleLabelText + "...");
                progressDialog.show();
            } catch (Exception e) {
                Logger.log(e);
            }
        }

    }

    /**
     * Validates the TMPCALL row and, when it is valid, writes it to the stored calls. Returns an
     * empty string on success, or else the first error message or exception text. Status 1 comes
     * from SaveTask, 2 from ApplyTask and 3 from CancelTask; on update the status is passed on to
     * commitTmpCallUpdate.
     */
    private String validateAndSaveCall(int estatus) {
        appPedidos.currentMethod = "frmActividad.GuardarCALL()";

        // Computed before the checks and used only on insert: one less than getFirstId for CALL
        // and the idu user. For example, if getFirstId returns 5, the new call is committed with
        // 4.
        int first_id = callDatabase.getFirstId("CALL", extras.getInt("idu")) - 1;

        callDatabase.touch();

        String result = "";

        appPedidos.currentMethod="frmActividad.ValidaCALL()";

        Date call_date;
        Date system_date;

        Cursor c = null;

        try {
            c = callDatabase.rawQuery2("SELECT * FROM TMPCALL");

            if (c.moveToFirst()) {
                String cont = c.getString(c.getColumnIndex("cont")).trim();
                String asn = c.getString(c.getColumnIndex("asn")).trim();
                String desc = c.getString(c.getColumnIndex("_desc")).trim();
                String fec_d = c.getString(c.getColumnIndex("fec")).trim();

                // Parsed from the raw column, not the trimmed copy. If parsing throws, the catch
                // below turns the exception text into the result, and the task reports failure
                // with it.
                call_date = AppComponents.dialogs.parseDateTime(c.getString(c.getColumnIndex("fec")));
                system_date = new Date();

                // For status 2 and 3, a field fails only when it differs from the loaded call and
                // is now blank, so a stored call that already had blank fields can still be
                // finished or cancelled. Example: loaded subject "X" and TMPCALL subject "" gives
                // the subject message, while "" and "" passes. The past-date check likewise runs
                // only when the date changed.
                if (estatus!=1) {
                    if (!callData.getContact().trim().equals(cont) && cont.equals("")) result = activity.msgSelectField;
                    else if (!callData.getAssignee().trim().equals(asn) && asn.equals("")) result = activity.msgSubjectRequired;
                    else if (!callData.getDescription().trim().equals(desc) && desc.equals("")) result = activity.msgDescriptionRequired;
                    else if (!callData.getDate().trim().equals(fec_d) && fec_d.equals("")) result = activity.msgDateRequired;
                    else if (!callData.getDate().trim().equals(fec_d) && call_date.compareTo(system_date) < 0)
                        result = activity.msgDateInPast;
                } else {
                    // Saving requires contact, subject, description and date, in that order, and
                    // rejects a date earlier than now. Only the first failing rule is reported.
                    if (cont.equals("")) result = activity.msgSelectField;
                    else if (asn.equals("")) result = activity.msgSubjectRequired;
                    else if (desc.equals("")) result = activity.msgDescriptionRequired;
                    else if (fec_d.equals("")) result = activity.msgDateRequired;
                    else if (call_date.compareTo(system_date) < 0) result = activity.msgDateInPast;
                }
            }
        } catch (Exception e) {
            Logger.log(e);
            result = e.toString();
        } finally {
            if (c != null) c.close();
            callDatabase.refresh();
        }
        // The reminder check runs only after the field checks pass, and its message becomes the
        // result.
        if (result.length() == 0) result = activity.validateReminder(estatus,callData.getNotification());

        if (result.length() == 0) {
            try {
                // callId 0 inserts a new call using first_id; otherwise the existing call is
                // updated with the given status. A sync of calls starts after either commit. Any
                // exception's text becomes the result, so the task shows it instead of closing.
                if (callId == 0) {
                    callDatabase.commitTmpCallInsert(extras.getInt("idu"), first_id);
                } else {
                    callDatabase.commitTmpCallUpdate(extras.getInt("idu"), callId, estatus);
                }
                AppComponents.dialogs.startServiceSync(context, SyncType.SendLlamadas, null);
            } catch (Exception e) {
                Logger.log(e);
                result = e.toString();
            }
        }
        // Flushed on every path, whether the checks or the commit succeeded or not.
        callDatabase.flush();

        return result;
    }

}
