/*
 * Edits one e-mail activity through a temporary TMPEMAIL row rather than the stored record.
 * onCreateView copies the stored e-mail (idLlamada, 0 for a new one) into that row, loads the
 * stored values into activityData and wires the views; text watchers write each edit straight back
 * to the row. onResume refills the views from the row and seeds a next-hour date and reminder
 * defaults when the row has no date. Save, apply and cancel tasks call persistActivity with action
 * codes 1, 2 and 3; it validates the row, commits it, requests a mail sync and returns an error
 * text or an empty string. Database work is wrapped in db.touch() followed by db.refresh() or
 * db.flush().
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
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.msc15.actividades.Activity.frmActividad;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.cuentas.frmListaCuentasActivity;
import com.quavebex.corp.msc15.contract.Checkable;
import com.quavebex.corp.msc15.contract.Marker;
import com.quavebex.corp.msc15.actions.ActivityStatus;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.ContactInfo;
import com.quavebex.entidades.EmailRecord;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MscUtils;

import app.ui.dialog.ProgressDialogCompat;
import app.db.AgendaDao;
import app.db.DataDao;
import app.db.OrderDatabase;
import logging.core.Logger;

import java.util.Date;

public class EmailFragment extends Fragment implements Checkable, Marker{

    /**
     * Intent extras of the host activity; the keys read are "idu" (user), "_id" (e-mail id) and
     * "est" (activity status).
     */
    Bundle b;
    private Context ctx;
    private EditText txtContacto;
    private EditText txtAsunto;
    private EditText txtCopia;
    private EditText txtFecIni;
    private EditText txtDescripcion;
    private AgendaDao db;
    private DataDao bdCuentas;
    private OrderDatabase bdEtiquetas;
    private TextInputLayout tiContacto;
    frmActividad activity;
    private RelativeLayout rlContacto;
    private RelativeLayout rlFecIni;
    /**
     * Id of the e-mail being edited, taken from the "_id" extra; 0 marks a new e-mail, which
     * persistActivity inserts instead of updating.
     */
    private int idLlamada = 0;
    /**
     * Values of the e-mail as stored before editing; for action codes other than 1,
     * persistActivity only rejects a field that differs from these.
     */
    private EmailRecord activityData;
    /**
     * Only read in onCreateView, to set the visibility of menu item 1100 when the menu and item
     * exist.
     */
    Menu menu;

    private ModuleEventTracker tracker;

    /**
     * Makes the form read-only: the contact and date rows, whose click listeners open the account
     * list and date dialog, are hidden, and the three text fields can no longer be edited or
     * focused.
     */
    private void disableFormFields() {
        rlContacto.setVisibility(View.GONE);
        rlFecIni.setVisibility(View.GONE);
        txtAsunto.setEnabled(false);
        txtAsunto.setFocusable(false);
        txtCopia.setEnabled(false);
        txtCopia.setFocusable(false);
        txtDescripcion.setEnabled(false);
        txtDescripcion.setFocusable(false);
    }
    /**
     * Looks up the recipient in two steps: the account id (idcont) in TMPEMAIL, then that
     * account's e-mail in CNTAS. If either query finds no row or throws, s stays empty and the
     * chooser is still opened with an empty recipient.
     */
    final void sendEmail(){
        appPedidos.currentMethod="frmEmailInfo.btnEnviar.setOnClickListener.onClick(View v)";
        tracker.trackEvent("email_send");
        db.touch();
        Cursor cr = null;
        String s = "";
        try{
            cr = db.rawQuery2("Select idcont from TMPEMAIL");
            if (cr.moveToFirst()){
                int idcont = cr.getInt(0);
                // The first cursor is closed here because the variable is reused for the second
                // query; the finally block only closes whichever cursor the variable holds last.
                cr.close();
                cr = bdCuentas.runQuery("Select email from CNTAS where _id="+idcont);
                if (cr.moveToFirst()){
                    s = cr.getString(0);
                }
                // Reached only when TMPEMAIL has a row, so the accounts database is released only
                // after it has been queried.
                bdCuentas.releaseDatabase();
            }
        } catch (Exception e) {
            Logger.log(e);
        }finally{
            if(cr!=null)cr.close();
            // Runs whether or not the lookup threw, closing the touch() started above.
            db.refresh();
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{s});
        // The copy address is added only when it is non-blank after trimming; it is passed as a
        // one-element array as EXTRA_CC expects.
        if (!txtCopia.getText().toString().trim().equals("")){
            i.putExtra(Intent.EXTRA_CC     , new String[]{txtCopia.getText().toString().trim()});
        }
        startActivity(Intent.createChooser(i,"Enviar E-Mail..."));
    }
    // Validates the temporary e-mail record; if valid, commits it and starts the mail sync.
    // Returns an empty string on success, otherwise the error message.
    private String persistActivity(int actionCode){
        appPedidos.currentMethod="frmActividad.GuardarEMAIL()";
        // New e-mails are inserted under an id one below the value getFirstId returns for the
        // user; for example, 7 gives idx 6.
        int max = db.getFirstId("EMAIL", b.getInt("idu"));
        int idx = max - 1;
        db.touch();
        String err = "";
        appPedidos.currentMethod="frmActividad.ValidaEMAIL()";;
        Cursor cr = null;
        try {
            cr = db.rawQuery2("SELECT * FROM TMPEMAIL");
            Date hoy = null;
            Date lalaborable = null;
            boolean sol=false;
            // With no TMPEMAIL row no field is checked, err stays empty and the commit below still
            // runs.
            if(cr.moveToFirst()){
                String cont = cr.getString(cr.getColumnIndex("cont")).trim();
                String asn = cr.getString(cr.getColumnIndex("asn")).trim();
                String cc = cr.getString(cr.getColumnIndex("cc")).trim();
                String desc = cr.getString(cr.getColumnIndex("_desc")).trim();
                String fec = cr.getString(cr.getColumnIndex("fec")).trim();
                // Parsed from the untrimmed column, unlike fec; a parse failure lands in the catch
                // and becomes the returned error.
                Date fechaAct = AppComponents.dialogs.parseDateTime(cr.getString(cr.getColumnIndex("fec")));
                long currentTimeInMill = new Date().getTime();
                // Dates before yesterday are rejected
                hoy = new Date (currentTimeInMill - DateUtils.DAY_IN_MILLIS);
                // The cutoff is exactly 24 hours before now: at 10:00 a date earlier than 10:00 on
                // the previous day fails, because compareTo returns -1 only for a strictly earlier
                // date.
                lalaborable = hoy;
                // For apply (2) and cancel (3) each check fires only when the field both differs
                // from the stored value and is now empty or invalid. For example, a contact that
                // was empty when stored and is still empty passes; a stored contact cleared while
                // editing fails with msgSelectField.
                if (actionCode!=1){
                    // Checks run in a fixed order and stop at the first failure, so only one
                    // message is reported.
                    sol = !activityData.getContact().trim().equals(cont) && cont.equals("");
                    if (sol){
                        err = activity.msgSelectField;
                    }else{
                        sol = !activityData.getAssignee().trim().equals(asn) && asn.equals("");
                        if (sol){
                            err = activity.msgSubjectRequired;
                        }else{
                            // A copy address is checked only when one is entered, it differs from
                            // the stored one and isValidEmail rejects it.
                            sol = cc.length()>0 && !activityData.getCc().trim().equals(cc) && !AppComponents.dialogs.isValidEmail(cc);
                            if (sol){
                                err = activity.msgInvalidEmail;
                            }else {
                                sol = !activityData.getDescription().trim().equals(desc) && desc.equals("");
                                if (sol){
                                    err = activity.msgDescriptionRequired;
                                }else{
                                    sol = !activityData.getDate().trim().equals(fec) && fec.equals("");
                                    if (sol){
                                        err = activity.msgDateRequired;
                                    }else{
                                        // The past-date check applies only to a changed, non-empty
                                        // date, so an unchanged old date does not block apply or
                                        // cancel.
                                        sol = (!activityData.getDate().trim().equals(fec)) && (!fec.equals("")) && (fechaAct.compareTo(lalaborable) == -1);
                                        if (sol){
                                            err = activity.msgDateInPast;
                                        }
                                    }
                                }
                            }
                        }
                    }

                }else{
                    // For save (1) the same checks apply to the current values regardless of the
                    // stored ones, in the same order: contact, subject, copy address, description,
                    // date, past date.
                    sol=cont.equals("");
                    if (sol){
                        err = activity.msgSelectField;
                    }else {
                        sol=asn.equals("");
                        if (sol){
                            err = activity.msgSubjectRequired;
                        }else {
                            sol= cc.length()>0 && !AppComponents.dialogs.isValidEmail(cc);
                            if (sol){
                                err = activity.msgInvalidEmail;
                            }else {
                                sol = desc.equals("");
                                if (sol){
                                    err = activity.msgDescriptionRequired;
                                }else{
                                    sol=fec.equals("");
                                    if (sol){
                                        err = activity.msgDateRequired;
                                    }else{
                                        sol=(!fec.equals(""))&&(fechaAct.compareTo(lalaborable)==-1);
                                        if (sol){
                                            err = activity.msgDateInPast;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e);
            // The exception text becomes the result, so the commit below is skipped and the caller
            // shows this text.
            err = e.toString();
        }finally{
            if (cr!=null) cr.close();
            db.refresh();
        }
        // The reminder is checked by the host activity only after every field check passed, using
        // the stored notification and the same action code.
        if (err.length()==0) err = activity.validateReminder(actionCode, activityData.getNotification());
        if (err.length()==0){
            try{
                // A new e-mail (idLlamada 0) is inserted from the temp row under idx; an existing
                // one is updated with the action code, which is how save, apply and cancel differ
                // at commit time.
                if(idLlamada == 0) db.commitTmpEmailInsert(b.getInt("idu"), idx);
                else db.commitTmpEmail(b.getInt("idu"), idLlamada, actionCode);
                // The sync is requested only after the commit returns; if either throws, its text
                // is returned as the error.
                AppComponents.dialogs.startServiceSync(ctx, SyncType.SendCorreo, null);
            }catch (Exception e){
                err = e.toString();
            }
        }
        // Runs on success and on failure, so every path ends with a flush.
        db.flush();
        return err;
    }
    /**
     * Refills the form from the temp row on each resume, so the views follow whatever the row
     * holds at that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        appPedidos.currentMethod = "frmEmailInfo.setData()";
        db.touch();
        Cursor cr = null;
        try {
            cr = db.rawQuery2("SELECT * FROM TMPEMAIL");
            if (cr.moveToFirst()) {
                // idcont is stored as text and parsed here; a non-numeric value throws, is logged,
                // and leaves the remaining fields unfilled.
                String contacto = AppComponents.dialogs.getAccountName(cr.getString(cr.getColumnIndex("cont")), ctx.getApplicationContext(), Integer.parseInt(cr.getString(cr.getColumnIndex("idcont"))));
                // An empty account name is shown as a single space rather than an empty field.
                txtContacto.setText(contacto.equals("") ? " " : contacto);
                // setText fires the TextWatchers registered in onCreateView, which write the same
                // values back to the temp row.
                txtAsunto.setText(cr.getString(cr.getColumnIndex("asn")));
                txtCopia.setText(cr.getString(cr.getColumnIndex("cc")));
                txtFecIni.setText(AppComponents.dialogs.formatDateTimeDisplay(cr.getString(cr.getColumnIndex("fec"))));
                txtDescripcion.setText(cr.getString(cr.getColumnIndex("_desc")));
            }
            // Covers both an empty row and a row without a date. The defaults are built for the
            // next hour: the e-mail date and notice date go to the temp tables, the reminder gets
            // priority 3 "ALTA" and period 2, and the display text goes to the field.
            if (txtFecIni.getText().length() == 0) {
                db.touch();
                ContactInfo fecha = MscUtils.buildDateStrings(MscUtils.getNextHourDate(), true);
                db.setTmpEmailDate(fecha.getMobile());
                db.setTmpNoticeDate(fecha.getPhone());
                db.setTmpNoticePri(3, "ALTA");
                db.setTmpNoticePer(2);
                txtFecIni.setText(fecha.getName());
            }
        } catch (Exception e) {
            Logger.log(e);
        }finally{
            if(cr!=null) cr.close();
            db.refresh();
        }
    }

    /**
     * Inflates and wires the form; the temp row must be filled before onResume reads it, which is
     * why the copy happens here before any listener exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View contactView = inflater.inflate(corp.msc.pro.R.layout.frm_fragment_email, container, false);
        ctx = getContext();

        // Without extras b stays null and idLlamada stays 0, so a new e-mail is assumed.
        if (getActivity().getIntent().getExtras() != null)
        {
            b = getActivity().getIntent().getExtras();
            idLlamada = b.getInt("_id");
        }

        tracker = new ModuleEventTracker(ctx, "email");

        db = ((appPedidos) ctx.getApplicationContext()).getAgendaDao();
        bdCuentas = ((appPedidos) ctx.getApplicationContext()).getDataDao();
        bdEtiquetas = ((appPedidos) ctx.getApplicationContext()).getOrderDatabase();

        try {
            // A failed copy is only logged; editing continues with whatever the temp row already
            // holds.
            db.copyEmailToTmp(idLlamada);
        } catch (Exception x) {
            Logger.log(x);
        }
        activityData = db.loadEmail(idLlamada);
        b = getActivity().getIntent().getExtras();
        if (getActivity() instanceof frmActividad)
        {
            // activity supplies the validation messages, label text and speed-dial button used
            // below, by persistActivity and by the tasks.
            activity = (frmActividad) getActivity();
        }



        txtContacto = (EditText) contactView.findViewById(corp.msc.pro.R.id.txtContacto);
        txtAsunto = (EditText) contactView.findViewById(corp.msc.pro.R.id.txtAsunto);
        txtCopia = (EditText) contactView.findViewById(corp.msc.pro.R.id.txtCopia);
        txtFecIni = (EditText) contactView.findViewById(corp.msc.pro.R.id.txtFecIni);
        txtDescripcion = (EditText) contactView.findViewById(corp.msc.pro.R.id.txtDescripcion);
        FrameLayout flright = (FrameLayout) contactView.findViewById(corp.msc.pro.R.id.flright);
        FrameLayout iconoFecIni = (FrameLayout) contactView.findViewById(corp.msc.pro.R.id.icoCal);
        // Input limits for subject, copy address and description are 100, 100 and 1000; the copy
        // field is passed "@" where the others pass an empty string.
        AppComponents.dialogs.setTrimmedInputLength("",txtAsunto, 100);
        AppComponents.dialogs.setTrimmedInputLength("@", txtCopia, 100);
        AppComponents.dialogs.setTrimmedInputLength("", txtDescripcion, 1000);

        tiContacto = (TextInputLayout) contactView.findViewById(corp.msc.pro.R.id.tiContacto);
        TextInputLayout tiAsunto = (TextInputLayout) contactView.findViewById(corp.msc.pro.R.id.tiAsunto);
        TextInputLayout tiCopia = (TextInputLayout) contactView.findViewById(corp.msc.pro.R.id.tiCopia);
        TextInputLayout tiFecIni = (TextInputLayout) contactView.findViewById(corp.msc.pro.R.id.tiFecIni);
        TextInputLayout tiDescripcion = (TextInputLayout) contactView.findViewById(corp.msc.pro.R.id.tiDescripcion);
        AppComponents.dialogs.tintTextInputLayout(ctx,tiContacto);
        AppComponents.dialogs.tintTextInputLayout(ctx,tiAsunto);
        AppComponents.dialogs.tintTextInputLayout(ctx,tiCopia);
        AppComponents.dialogs.tintTextInputLayout(ctx,tiFecIni);
        AppComponents.dialogs.tintTextInputLayout(ctx,tiDescripcion);

        int sdk = Build.VERSION.SDK_INT;

        // Both icon frames get a background tinted with the app colour from getAppColor.
        flright.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));
        iconoFecIni.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));


        rlContacto = (RelativeLayout) contactView.findViewById(corp.msc.pro.R.id.rlContacto);
        rlFecIni = (RelativeLayout) contactView.findViewById(corp.msc.pro.R.id.rlFecIni);

        // The menu item is shown when there are no extras or the status is Programada, but hidden
        // for "_id" 0. For example, extras with est Programada and _id 0 give show false.
        boolean show = b == null || b.getInt("est") == ActivityStatus.Programada.getCode();
        if (b != null && b.getInt("_id") == 0)
            show = false;

        if (this.menu != null && this.menu.findItem(1100) != null) {
            final MenuItem bt = this.menu.findItem(1100);
            bt.setVisible(show);
        }

        // Opens the account list with the current extras plus the Correo module code and a title
        // built from the Cuentas module name.
        rlContacto.setOnClickListener(
                v -> {
                    tracker.trackEvent("show_account" +
                            " list");
                    Intent i = new Intent(ctx, frmListaCuentasActivity.class);
                        i.putExtras(b);
                        i.putExtra("idModuloPadre", Section.Correo.getCode());
                        i.putExtra("nombreModulo", "Lista de " + AppComponents.dialogs.getModuleName(ctx.getApplicationContext(), Section.Cuentas));
                        startActivity(i);
                }
        );

        // Opens a date and time dialog preset from the displayed value; on OK the chosen value is
        // written to the temp tables and shown, on Cancel the dialog is closed.
        rlFecIni.setOnClickListener(
                v -> {
                    String fecha = txtFecIni.getText().toString();
                    appPedidos.hideKeyboard(getActivity());
                    appPedidos.currentMethod = "frmEmailInfo.fechaDialog(String fecha)";
                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("show_calendar_id_control","control_start_date");
                    tracker.trackEventWithBundle("show_calendar", eventBundle);
                    final AlertDialog dialog = AppComponents.dialogs.showDateDialog(getActivity(), "Seleccione la Fecha");
                    dialog.show();
                    final DatePicker dpFecha = (DatePicker) dialog.findViewById(corp.msc.pro.R.id.dpFecha);
                    final TimePicker tpHora = (TimePicker) dialog.findViewById(corp.msc.pro.R.id.tpHora);
                    // The display text is parsed by fixed positions: day 0-1, month 3-4, year 6-9,
                    // hour 11-12, minute 14-15, AM/PM 17-18. The month is lowered by 1 because
                    // DatePicker months start at 0, and the 12-hour value is converted to 24-hour
                    // for the TimePicker.
                    if (!fecha.equals("")) {
                        // Expected format: dd/MM/yyyy hh:mm AM
                        String ampm = "AM";
                        // A text too short to hold the marker throws here; the error is logged and
                        // "AM" is used.
                        try {
                            ampm = fecha.substring(17, 19);
                        } catch (Exception x) {
                            Logger.log(x);
                        }
                        int year = Integer.parseInt(fecha.substring(6, 10));
                        int month = Integer.parseInt(fecha.substring(3, 5)) - 1;
                        int day = Integer.parseInt(fecha.substring(0, 2));
                        int hour = Integer.parseInt(fecha.substring(11, 13));
                        int minute = Integer.parseInt(fecha.substring(14, 16));
                        hour = AppComponents.dialogs.convertTo24Hour(hour, false, ampm);

                        dpFecha.updateDate(year, month, day);
                        tpHora.setCurrentHour(hour);
                        tpHora.setCurrentMinute(minute);
                    }
                    final Button fab = (Button) dialog.findViewById(corp.msc.pro.R.id.btnOk);
                    final Button fab2 = (Button) dialog.findViewById(corp.msc.pro.R.id.btnCancel);
                    fab.setBackgroundColor(AppComponents.dialogs.getAppColor(ctx.getApplicationContext()));
                    fab2.setBackgroundColor(AppComponents.dialogs.getAppColor(ctx.getApplicationContext()));
                    fab2.setOnClickListener(
                            v2->{
                                tracker.trackEventWithBundle("confirmation_cancel", eventBundle);
                                dialog.dismiss();
                            });
                    fab.setOnClickListener(
                            v2->{
                                tracker.trackEventWithBundle("confirmation_accept", eventBundle);
                                try {
                                    dpFecha.requestFocus();
                                    tpHora.requestFocus();
                                    // The deprecated Date constructor takes years since 1900 and a
                                    // zero-based month, matching the subtraction and getMonth();
                                    // seconds are set to 0. Of the returned ContactInfo, the
                                    // mobile part is stored as the e-mail date, the phone part as
                                    // the notice date and the name part is displayed.
                                    ContactInfo fechas = MscUtils.buildDateStrings(new Date(dpFecha.getYear() - 1900, dpFecha.getMonth(), dpFecha.getDayOfMonth(), tpHora.getCurrentHour(), tpHora.getCurrentMinute(), 0), true);
                                    db.setTmpEmailDate(fechas.getMobile());
                                    db.setTmpNoticeDate(fechas.getPhone());
                                    txtFecIni.setText(fechas.getName());
                                    // The dialog is closed only when building and storing the date
                                    // succeed; after an exception it stays open.
                                    dialog.dismiss();
                                } catch (Exception x) {
                                    Logger.log(x);
                                }
                            }
                    );
                }
        );

        // Each watcher writes the full new text to its temp column after every change, without
        // validation; validation happens only in persistActivity.
        txtAsunto.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                appPedidos.currentMethod = "frmEmailInfo.txtAsunto.addTextChangedListener.afterTextChanged(Editable s)";
                try {
                    db.touch();
                    db.setTmpEmailAsn(s.toString());
                    db.flush();
                } catch (Exception x) {
                    Logger.log(x);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtCopia.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                appPedidos.currentMethod = "frmEmailInfo.txtCopia.addTextChangedListener.afterTextChanged(Editable s)";
                try {
                    db.touch();
                    db.setTmpEmailCc(s.toString());
                    db.flush();
                } catch (Exception x) {
                    Logger.log(x);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtDescripcion.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                appPedidos.currentMethod = "frmEmailInfo.txtDescripcion.addTextChangedListener.afterTextChanged(Editable s)";
                try {
                    db.touch();
                    db.setTmpEmailDesc(s.toString());
                    db.flush();
                } catch (Exception x) {
                    Logger.log(x);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Focus changes are passed to the tracker with the field and an event label; isChecked
        // clears focus so these fire before saving.
        txtAsunto.setOnFocusChangeListener((v, hasFocus) -> {
            EditText view = (EditText) v;
            tracker.trackTextChange(view, hasFocus, "add_subject");
        });
        txtCopia.setOnFocusChangeListener((v, hasFocus) -> {
            EditText view = (EditText) v;
            tracker.trackTextChange(view, hasFocus, "add_email_copy");
        });
        txtDescripcion.setOnFocusChangeListener((v, hasFocus) -> {
            EditText view = (EditText) v;
            tracker.trackTextChange(view, hasFocus, "add_description");
        });

        // Cancelled and completed e-mails open read-only; other statuses keep the form editable.
        if (b != null && b.getInt("est") == ActivityStatus.Cancelada.getCode()){
            disableFormFields();
        }
        if (b != null && b.getInt("est") == ActivityStatus.Realizada.getCode()){
            disableFormFields();
        }

        try {
            // When labels are configured, the contact hint uses the account label; a failure is
            // logged and the layout's hint stays.
            Etiquetas layer = MscUtils.parseEtiquetas(bdEtiquetas);
            if (layer != null){
                tiContacto.setHint(String.format("%s", layer.getLblCuenta()));
            }
        }catch (Exception e){
            Logger.log(e);
        }

        int[] colors = null;
        // Before API 23 (M) colours come from the deprecated Resources.getColor; from API 23 on,
        // Context.getColor is used. The same three colours tint the mini buttons and their titles.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            colors = new int[]{getResources().getColor(corp.msc.pro.R.color.fab_green_light), getResources().getColor(corp.msc.pro.R.color.fab_orange_dark), getResources().getColor(corp.msc.pro.R.color.fab_light_blue)};
        else
            colors = new int[]{ctx.getColor(corp.msc.pro.R.color.fab_green_light), ctx.getColor(corp.msc.pro.R.color.fab_orange_dark), ctx.getColor(corp.msc.pro.R.color.fab_light_blue)};

        activity.fabSpeedDial.setMiniFabBackgroundTintList(colors);
        activity.fabSpeedDial.setMiniFabTitleTextColorArray(colors);
        // The speed-dial button is made visible only for an existing e-mail with status
        // Programada; otherwise its visibility is left unchanged.
        if (idLlamada != 0 && b.getInt("est") == ActivityStatus.Programada.getCode())
            activity.fabSpeedDial.setVisibility(View.VISIBLE);
        activity.fabSpeedDial.setMenuListener(new VisitFabMenuListener(this));
        appPedidos.hideKeyboard(getActivity());
        return contactView;
    }



    /**
     * Lets the inner tasks and outside callers log an event through this fragment's tracker.
     */
    public void trackEvent(String label) {
        tracker.trackEvent(label);
    }

    /**
     * Clears focus first so the focus listeners record the final text, then saves with SaveTask.
     * The result arrives later on the UI thread, so false is returned in every case; on success
     * the task closes the activity.
     */
    @Override
    public boolean isChecked(){
        txtAsunto.clearFocus();
        txtCopia.clearFocus();
        txtDescripcion.clearFocus();
        new SaveTask().execute();
        return false;
    }

    /**
     * Cancels the e-mail: persistActivity with code 3 off the UI thread, then a message and, on
     * success, the activity is closed.
     */
    @SuppressLint("StaticFieldLeak")
    class CancelTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Replaced by persistActivity's result before onPostExecute reads it.
         */
        String msg = "easy";
        private ProgressDialogCompat prgdlg;

        @Override
        protected Integer doInBackground(Void... params) {
            appPedidos.currentMethod="frmActividad.anular.doInBackground(Void... params)";

            msg = persistActivity(3);
            if (msg.trim().length()==0) {
                trackEvent("cancel_activity");
                return 0;
            }else {
                return 1;
            }
        }
        @Override
        protected void onPostExecute(final Integer i) {
            appPedidos.currentMethod="frmActividad.anular.onPostExecute(Integer i)";
            if (prgdlg.isShowing()){
                prgdlg.dismiss();
            }
            // 0 means persistActivity returned only whitespace or nothing: notification 1538 is
            // cleared, a confirmation is shown and the activity is closed; otherwise the error
            // text is shown and the form stays open.
            if (i==0){
                AppComponents.dialogs.clearNotification(ctx.getApplicationContext(), 1538);
                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText+" Cancelado", ctx, getActivity().getLayoutInflater());
                getActivity().finish();
            }else{
                AppComponents.dialogs.showMsgboxInflater(msg, ctx, getActivity().getLayoutInflater());
            }
        }
        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod="frmActividad.anular.onPreExecute()";
            try{
                prgdlg = new ProgressDialogCompat(ctx,ctx.getString(corp.msc.pro.R.string.app_name),"Cancelando "+activity.moduleLabelText+"...");
                prgdlg.show();
            }catch(Exception x){
                Logger.log(x);
            }
        }
    }
    /**
     * Marks the e-mail as done: persistActivity with code 2, wrapped in an extra touch and flush,
     * then the same success and error handling as CancelTask.
     */
    @SuppressLint("StaticFieldLeak")
    class ApplyTask extends AsyncTask<Void, Void, Integer> {
        String msg = "easy";
        private ProgressDialogCompat prgdlg;

        @Override
        protected Integer doInBackground(Void... params) {
            appPedidos.currentMethod="frmActividad.aplicar.doInBackground(Void... params)";
            db.touch();

            msg = persistActivity(2);
            if(msg.trim().length()==0) {
                trackEvent("finish_activity");
                db.flush();
                return 0;
            }else {
                db.flush();
                return 1;
            }
        }
        @Override
        protected void onPostExecute(final Integer i) {
            appPedidos.currentMethod="frmActividad.aplicar.onPostExecute(Integer i)";
            if (prgdlg.isShowing()){
                prgdlg.dismiss();
            }
            if (i==0){
                AppComponents.dialogs.clearNotification(ctx.getApplicationContext(), 1538);
                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText+" Realizado", ctx, getActivity().getLayoutInflater());
                getActivity().finish();
            }else{
                AppComponents.dialogs.showMsgboxInflater(msg, ctx, getActivity().getLayoutInflater());
            }
        }
        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod="frmActividad.aplicar.onPreExecute()";
            try{
                prgdlg = new ProgressDialogCompat(ctx,ctx.getString(corp.msc.pro.R.string.app_name),"Realizando "+activity.moduleLabelText+"...");
                prgdlg.show();
            }catch(Exception x){
                Logger.log(x);
            }
        }
    }
    /**
     * Saves the e-mail with code 1, checking every field regardless of the stored values; on
     * success it shows a confirmation and closes the activity without clearing a notification.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, Integer> {
        String msg = "easy";
        private ProgressDialogCompat prgdlg;

        @Override
        protected Integer doInBackground(Void... params) {
            appPedidos.currentMethod="frmActividad.guardar.doInBackground(Void... params)";
            msg = persistActivity(1);
            // trim() makes a whitespace-only result count as success, the same as an empty one.
            if(msg.trim().length()==0) {
                trackEvent("save_activitiy");
                return 0;
            }else {
                return 1;
            }
        }
        @Override
        protected void onPostExecute(final Integer i) {
            appPedidos.currentMethod="frmActividad.guardar.onPostExecute(Integer i)";
            if (prgdlg.isShowing()){
                prgdlg.dismiss();
            }
            if (i==0){
                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText+" Almacenado", ctx, getActivity().getLayoutInflater());
                getActivity().finish();
            }else{
                AppComponents.dialogs.showMsgboxInflater(msg, ctx, getActivity().getLayoutInflater());
            }
        }
        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod="frmActividad.guardar.onPreExecute()";
            try{
                prgdlg = new ProgressDialogCompat(ctx,ctx.getString(corp.msc.pro.R.string.app_name),"Guardando "+activity.moduleLabelText+"...");
                prgdlg.show();
            }catch(Exception x){
                Logger.log(x);
            }
        }
    }
}
