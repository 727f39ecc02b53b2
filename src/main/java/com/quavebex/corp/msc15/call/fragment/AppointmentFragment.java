/*
 * Backs a screen for creating, editing and moving an appointment record through its lifecycle, and
 * hands its save action and lifecycle tasks to the hosting activity. onCreateView copies the
 * stored notice into a temporary notice table, loads the record matching the IdMovil extra (or
 * seeds default dates), and then uses the status extra to decide which fields stay editable.
 * Saving goes from isChecked through SaveAppointmentTask to saveAppointment, which runs
 * validateAppointment and then inserts or updates the record. The start, cancel and finish tasks
 * each change the stored status, record history and ask for a visit sync. The date dialog, the
 * account picker result and the level spinners all write into fields that validation and saving
 * read back later.
 */
package com.quavebex.corp.msc15.call.fragment;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.msc15.actividades.Activity.frmActividad;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.contract.Checkable;
import com.quavebex.corp.msc15.contract.Marker;
import com.quavebex.corp.msc15.cuentas.frmListaCuentasActivity;
import com.quavebex.corp.msc15.actions.ActivityStatus;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.entidades.ContactInfo;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MscUtils;

import app.db.DataDao;
import app.db.AgendaDao;
import app.db.OrderDatabase;
import app.records.LocationSnapshot;
import app.ui.dialog.ProgressDialogCompat;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppointmentFragment extends Fragment implements Checkable, Marker {

    /**
     * Row id read from the "_id" extra; it is passed to updateCit, and when it is non-zero and the
     * status extra is 1 the speed-dial menu is shown.
     */
    int citaId = 0;
    Context context;
    appPedidos app;
    frmActividad activity;
    SimpleCursorAdapter tipoVisitaAdapter2;
    SimpleCursorAdapter tipoVisitaAdapter3;
    AgendaDao database;
    DataDao visitRepository;
    AppCompatSpinner tipoVisitaSpinner2, tipoVisitaSpinner3;
    LinearLayout niv3Container, niv2Container;
    CardView linesCard;
    EditText newLinesInput, portacionInput;
    Etiquetas labels;
    private View rootView;
    String idMovil;
    Bundle extras;
    private OrderDatabase settingsStore;
    private RelativeLayout contactoRow;
    private RelativeLayout fechaInicioRow;
    private RelativeLayout fechaFinRow;
    private TextView tipoVisita1Text;
    private TextView tipoVisita2Text;
    private TextView tipoVisita3Text;
    private TextInputLayout contactoLayout;
    private TextInputLayout asuntoLayout;
    private TextInputLayout lugarLayout;
    private AppCompatSpinner tipoVisitaSpinner;
    private EditText contactoInput;
    private EditText asuntoInput;
    private EditText lugarInput;
    private EditText fechaInicioInput;
    private EditText fechaFinInput;
    private EditText descripcionInput;
    private ModuleEventTracker tracker;

    /**
     * Cursors for the three visit-type levels; saveAppointment reads the selected row of each by
     * moving to its spinner's position, so each cursor's row order must match its spinner's
     * adapter.
     */
    Cursor tipoVisitaCursor, cuentasCursor, niv3Cursor;
    String[] spinnerFromColumns;
    int[] spinnerToIds;
    boolean hasNiv2 = false;
    boolean hasNiv3 = false;

    int idTipoVisitaNiv2 = 0;
    int idTipoVisitaNiv3 = 0;

    /**
     * Account id as a string, where "0" means no account is chosen; validation rejects that value,
     * and it changes only when a stored record loads or the account picker returns.
     */
    String idContacto = "0";
    private String notas;
    /**
     * fechaProgramada keeps the stored scheduled date in storage format; fechaInicioCita keeps the
     * start in the format that validateAppointment parses with parseDateTime, separate from the
     * display text in fechaInicioInput.
     */
    private String fechaProgramada = "";
    private String fechaInicioCita = "";
    String visitaLabel = "Visita";
    /**
     * Default validation messages; onCreateView rebuilds them from the configured labels when
     * those labels parse.
     */
    private String msgCuenta = "Seleccione el campo cuenta";
    private String msgAsunto = "Introduzca el campo asunto";
    private String msgLugar = "Introduzca el campo lugar";
    private String msgTipoVisita = "Seleccione el campo tipo de visita";

    /**
     * Asks for a background sync of type SendVisitas; every task that changes the record calls
     * this after writing.
     */
    private void sendVisits() {
        AppComponents.dialogs.startServiceSync(context, SyncType.SendVisitas, null);
    }

    /**
     * Returns an empty string on success, or otherwise the validation message or the text of any
     * exception thrown while writing.
     */
    private String saveAppointment() {
        // Stores the current operation's name in a static field on the application class; most
        // methods here set it first.
        appPedidos.currentMethod = "frmActividad.GuardarCita()";

        String error;

        // Works out the new row id before validation as one less than getFirstId for "CIT" and the
        // user id in the "idu" extra; only the insert branch uses it.
        int idAgenda = database.getFirstId("CIT", extras.getInt("idu")) - 1;

        // Save validation checks both the notice and the start date, with "Guardar" as the change
        // kind, so the start must lie after the current minute.
        error = validateAppointment(true, true, "Guardar");

        if (error.length() == 0) {
            try {

                int idPriAviso = 0;
                String mensaje = "";
                String fecha = "";
                String periodicidad = "";

                //Datos Notificacion
                Cursor tmpNotice = database.rawQuery2("SELECT * FROM TMPNOT");
                // Only the first row of TMPNOT is read, and if the table is empty every notice
                // value stays at 0 or "". Columns 1 and 2 are read by position while idpri and per
                // are read by name.
                if (tmpNotice != null && tmpNotice.moveToFirst()) {

                    idPriAviso = tmpNotice.getInt(tmpNotice.getColumnIndex("idpri"));
                    mensaje = tmpNotice.getString(1).trim();
                    fecha = tmpNotice.getString(2).trim();
                    periodicidad = tmpNotice.getString(tmpNotice.getColumnIndex("per")).trim();
                }
                if (tmpNotice != null) {
                    tmpNotice.close();
                }

                //Datos Lineas
                int lnNuevas = 0;
                int lnPortacion = 0;

                String descUnidad = "";
                int idUnidad = 0;
                String descFamilia = "";
                int idFamilia = 0;
                String descProducto = "";
                int idProducto = 0;

                // The first level is always read, so this throws if the spinner position has no
                // row; the exception text then becomes the returned error.
                tipoVisitaCursor.moveToPosition(tipoVisitaSpinner.getSelectedItemPosition());
                idUnidad = tipoVisitaCursor.getInt(0);
                descUnidad = tipoVisitaCursor.getString(1);

                // Level two and the two line counts are saved only when the second-level cursor
                // holds rows; otherwise the ids stay 0 and the counts stay 0.
                if (cuentasCursor != null && cuentasCursor.getCount() > 0) {

                    cuentasCursor.moveToPosition(tipoVisitaSpinner2.getSelectedItemPosition());

                    idFamilia = cuentasCursor.getInt(0);
                    descFamilia = cuentasCursor.getString(1);

                    // A blank input counts as 0. The digit filter allows at most nine characters,
                    // so the largest value is 999999999, which fits inside an int.
                    lnNuevas = newLinesInput.getText().toString().trim().equals("") ? 0 : Integer.valueOf(newLinesInput.getText().toString().trim());
                    lnPortacion = portacionInput.getText().toString().trim().equals("") ? 0 : Integer.valueOf(portacionInput.getText().toString().trim());

                }

                // Level three is optional in the same way, and an absent or empty cursor leaves
                // idProducto at 0 and descProducto at "".
                if (niv3Cursor != null && niv3Cursor.getCount() > 0) {

                    niv3Cursor.moveToPosition(tipoVisitaSpinner3.getSelectedItemPosition());
                    idProducto = niv3Cursor.getInt(0);
                    descProducto = niv3Cursor.getString(1);
                }

                // An empty periodicity becomes 0. Non-numeric text makes Integer.valueOf throw,
                // and the catch below turns that into the returned error.
                int periodicidadAviso = 0;
                if (periodicidad.trim().length() > 0) {
                    periodicidadAviso = Integer.valueOf(periodicidad);
                }

                // A blank IdMovil marks a record that has not been stored yet. It receives a new
                // device tag, is inserted as Programada, and gets a history entry with that
                // status.
                if (idMovil.trim().equals("")) {

                    idMovil = AppComponents.dialogs.buildDeviceTag(context);

                    // The scheduled date of a new record is set equal to its start, converted from
                    // display format to storage format.
                    fechaProgramada = AppComponents.dialogs.convertDisplayDateTime(fechaInicioInput.getText().toString().trim());

                    database.insertCit(
                            idAgenda,
                            idContacto,
                            contactoInput.getText().toString().trim(),
                            asuntoInput.getText().toString().trim(),
                            lugarInput.getText().toString().trim(),
                            fechaProgramada,
                            AppComponents.dialogs.convertDisplayDateTime(fechaInicioInput.getText().toString().trim()),
                            AppComponents.dialogs.convertDisplayDateTime(fechaFinInput.getText().toString().trim()),
                            descripcionInput.getText().toString().trim(),
                            idUnidad,
                            descUnidad,
                            idFamilia,
                            descFamilia,
                            lnNuevas,
                            lnPortacion,
                            idProducto,
                            descProducto,
                            extras.getInt("idu"),
                            idPriAviso,
                            mensaje,
                            fecha.trim(),
                            periodicidadAviso,
                            ActivityStatus.Programada.getCode(),
                            0,
                            idMovil,
                            "",
                            0L
                    );

                    database.addActivityHistory("cit", idMovil, ActivityStatus.Programada.getCode(), extras.getInt("idu"));

                } else {

                    // On update the scheduled date follows the edited start only while the record
                    // is still Programada; in any other status it keeps the value loaded in
                    // onCreateView.
                    if (extras.getInt("est") == ActivityStatus.Programada.getCode()) {
                        fechaProgramada = AppComponents.dialogs.convertDisplayDateTime(fechaInicioInput.getText().toString().trim());
                    }

                    // The status from the "est" extra goes into the update unchanged, so editing
                    // never moves the record to a different status.
                    database.updateCit(
                            citaId,
                            idContacto,
                            contactoInput.getText().toString().trim(),
                            asuntoInput.getText().toString().trim(),
                            lugarInput.getText().toString().trim(),
                            fechaProgramada,
                            AppComponents.dialogs.convertDisplayDateTime(fechaInicioInput.getText().toString().trim()),
                            AppComponents.dialogs.convertDisplayDateTime(fechaFinInput.getText().toString().trim()),
                            descripcionInput.getText().toString().trim(),
                            idUnidad,
                            descUnidad,
                            idFamilia,
                            descFamilia,
                            lnNuevas,
                            lnPortacion,
                            idProducto,
                            descProducto,
                            extras.getInt("idu"),
                            idPriAviso,
                            mensaje,
                            fecha.trim(),
                            periodicidadAviso,
                            extras.getInt("est"),
                            0,
                            idMovil,
                            0L
                    );

                    database.addActivityHistory("cit", idMovil, extras.getInt("est"), extras.getInt("idu"));
                }

            } catch (Exception e) {
                // Any failure while writing replaces the empty result, which makes the task report
                // it rather than close the screen.
                error = e.toString();
            }
        }
        // flush runs whether validation passed or not, and it runs before the result is returned.
        database.flush();
        return error;
    }

    /**
     * Locks the form for statuses that cannot be edited. Hiding the contact and date rows also
     * removes their click listeners' entry points, and each spinner and text input is made
     * disabled, unfocusable and unclickable.
     */
    public void disableFields() {

        contactoRow.setVisibility(View.GONE);
        fechaInicioRow.setVisibility(View.GONE);
        fechaFinRow.setVisibility(View.GONE);

        tipoVisitaSpinner.setEnabled(false);
        tipoVisitaSpinner.setFocusable(false);
        tipoVisitaSpinner.setClickable(false);

        tipoVisitaSpinner2.setEnabled(false);
        tipoVisitaSpinner2.setFocusable(false);
        tipoVisitaSpinner2.setClickable(false);

        tipoVisitaSpinner3.setEnabled(false);
        tipoVisitaSpinner3.setFocusable(false);
        tipoVisitaSpinner3.setClickable(false);

        asuntoInput.setEnabled(false);
        asuntoInput.setFocusable(false);
        asuntoInput.setClickable(false);

        lugarInput.setEnabled(false);
        lugarInput.setFocusable(false);
        lugarInput.setClickable(false);

        descripcionInput.setEnabled(false);
        descripcionInput.setFocusable(false);
        descripcionInput.setClickable(false);

        newLinesInput.setEnabled(false);
        newLinesInput.setFocusable(false);
        newLinesInput.setClickable(false);

        portacionInput.setEnabled(false);
        portacionInput.setFocusable(false);
        portacionInput.setClickable(false);

    }

    /**
     * Stands for the host's save action. The save runs asynchronously and this returns true
     * straight away, so success or an error message shows up later in
     * SaveAppointmentTask.onPostExecute.
     */
    @Override
    public boolean isChecked() {
        Timber.d("onClickListener");

        // Save action
        new SaveAppointmentTask().execute();
        return true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Builds the form and connects the pieces in a fixed order: extras, DAOs, notice copy,
        // views, adapters and listeners, labels, record load, and finally status-based visibility.
        rootView = inflater.inflate(R.layout.frm_fragment_citas, container, false);
        context = getContext();
        tracker = new ModuleEventTracker(context, "visits");

        // extras is assigned again on the next lines whether or not this branch ran, and citaId
        // stays 0 when there are no extras.
        if (getActivity().getIntent().getExtras() != null) {
            extras = getActivity().getIntent().getExtras();
            citaId = extras.getInt("_id");
        }
        app = (appPedidos) context.getApplicationContext();
        extras = getActivity().getIntent().getExtras();

        // activity is set only when the host is frmActividad, and the speed-dial and save-button
        // code below goes through it.
        if (getActivity() instanceof frmActividad) {
            activity = (frmActividad) getActivity();
        }

        database = app.getAgendaDao();
        visitRepository = app.getDataDao();
        settingsStore = app.getOrderDatabase();

        idMovil = extras.getString("IdMovil");
        try {
            // Copies the stored notice for this IdMovil into TMPNOT, which is the single source
            // that validateAppointment and saveAppointment later read. A failure here is only
            // logged.
            database.copyCitNoticeToTmp(idMovil);
        } catch (Exception e) {
            Timber.e(e);
        }

        contactoInput = (EditText) rootView.findViewById(R.id.txtContacto);
        asuntoInput = (EditText) rootView.findViewById(R.id.txtAsunto);
        lugarInput = (EditText) rootView.findViewById(R.id.txtLugar);
        tipoVisita1Text = (TextView) rootView.findViewById(R.id.tvTexto_000);
        tipoVisita2Text = (TextView) rootView.findViewById(R.id.tvTexto_001);
        tipoVisita3Text = (TextView) rootView.findViewById(R.id.tvTexto_002);
        contactoLayout = (TextInputLayout) rootView.findViewById(R.id.tiContacto);
        asuntoLayout = (TextInputLayout) rootView.findViewById(R.id.tiAsunto);
        lugarLayout = (TextInputLayout) rootView.findViewById(R.id.tiLugar);
        TextInputLayout iFecIni = (TextInputLayout) rootView.findViewById(R.id.tiFecIni);
        TextInputLayout iFecFin = (TextInputLayout) rootView.findViewById(R.id.tiFecFin);
        TextInputLayout iDescripcion = (TextInputLayout) rootView.findViewById(R.id.tiDescripcion);

        FrameLayout flR = (FrameLayout) rootView.findViewById(R.id.flright);
        FrameLayout icaCal = (FrameLayout) rootView.findViewById(R.id.icoCal);
        FrameLayout icaCal1 = (FrameLayout) rootView.findViewById(R.id.icoCal1);

        AppComponents.dialogs.tintTextInputLayout(context, contactoLayout);
        AppComponents.dialogs.tintTextInputLayout(context, asuntoLayout);
        AppComponents.dialogs.tintTextInputLayout(context, lugarLayout);
        AppComponents.dialogs.tintTextInputLayout(context, iFecIni);
        AppComponents.dialogs.tintTextInputLayout(context, iFecFin);
        AppComponents.dialogs.tintTextInputLayout(context, iDescripcion);

        int androidVersion = android.os.Build.VERSION.SDK_INT;

        flR.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));
        icaCal.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));
        icaCal1.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));

        // Loads the first-level visit types for the "ide" extra. Each row's column 0 is used as
        // the id, column 1 as the description, and "_desc" is shown in the spinner.
        tipoVisitaCursor = visitRepository.listTipvis(extras.getInt("ide"));


        spinnerFromColumns = new String[]{"_desc"};
        spinnerToIds = new int[]{R.id.text1};

        tipoVisitaSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spnTipVis);
        tipoVisitaSpinner2 = (AppCompatSpinner) rootView.findViewById(R.id.spnTipVisNiv2);
        tipoVisitaSpinner3 = (AppCompatSpinner) rootView.findViewById(R.id.spnTipVisNiv3);

        fechaInicioInput = (EditText) rootView.findViewById(R.id.txtFecIni);
        fechaFinInput = (EditText) rootView.findViewById(R.id.txtFecFin);
        descripcionInput = (EditText) rootView.findViewById(R.id.txtDescripcion);

        contactoRow = (RelativeLayout) rootView.findViewById(R.id.rlContacto);
        fechaInicioRow = (RelativeLayout) rootView.findViewById(R.id.rlFecIni);
        fechaFinRow = (RelativeLayout) rootView.findViewById(R.id.rlFecFin);

        // Limits subject, place and description to 100, 500 and 5000 characters.
        AppComponents.dialogs.setTrimmedInputLength("", asuntoInput, 100);
        AppComponents.dialogs.setTrimmedInputLength("", lugarInput, 500);
        AppComponents.dialogs.setTrimmedInputLength("", descripcionInput, 5000);

        niv3Container = (LinearLayout) rootView.findViewById(R.id.llTipVisNiv3);
        niv2Container = (LinearLayout) rootView.findViewById(R.id.llTipVisNiv2);

        linesCard = (CardView) rootView.findViewById(R.id.llLineas);

        newLinesInput = (EditText) rootView.findViewById(R.id.txtLnNuevas);
        // Line counts accept digits only, up to nine of them, so saveAppointment can parse them as
        // an int.
        AppComponents.dialogs.setCharsFilter("0123456789", newLinesInput, 9);
        portacionInput = (EditText) rootView.findViewById(R.id.txtLnPortacion);
        AppComponents.dialogs.setCharsFilter("0123456789", portacionInput, 9);

        // The line inputs and their card begin hidden. Any later change to their visibility would
        // come from the level listeners, not from this method.
        newLinesInput.setVisibility(View.GONE);
        portacionInput.setVisibility(View.GONE);

        linesCard.setVisibility(View.GONE);

        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(context, R.layout.spinerlayout, tipoVisitaCursor, spinnerFromColumns, spinnerToIds);

        listAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
        tipoVisitaSpinner.setAdapter(listAdapter);
        visitRepository.releaseDatabase();

        // Se asigna la accion de click en el picker
        tipoVisitaSpinner.setOnItemSelectedListener(new VisitTypeLevel1Listener(this));
        // Each level listener receives this fragment, which lets a selection update the level
        // cursors, containers and flags that saving later reads.
        tipoVisitaSpinner2.setOnItemSelectedListener(new VisitTypeLevel2Listener(this));
        tipoVisitaSpinner3.setOnItemSelectedListener(new VisitTypeLevel3Listener(this));

        // Opens the account list with the current extras plus the parent module code and a title.
        // Request code 56200 must match the check in onActivityResult.
        contactoRow.setOnClickListener(view -> {

            tracker.trackEvent("show_account list");

            Intent intent = new Intent(context, frmListaCuentasActivity.class);
            intent.putExtras(extras);
            intent.putExtra("idModuloPadre", Section.Visitas.getCode());
            intent.putExtra("nombreModulo", "Lista de " +
                    AppComponents.dialogs.getModuleName(
                            context.getApplicationContext(), Section.Cuentas)
            );

            startActivityForResult(intent, 56200);

        });

        //Seleccion de Fecha
        fechaInicioRow.setOnClickListener(view -> {
            // Each date row opens the shared dialog with its current display text, and isStart
            // decides which fields the chosen value fills.
            showDatePicker(true, fechaInicioInput.getText().toString());
        });
        fechaFinRow.setOnClickListener(view -> {
            showDatePicker(false, fechaFinInput.getText().toString());
        });

        asuntoInput.clearFocus();

        // The subject, place and description focus listeners pass the field and its focus state to
        // the tracker under different event names.
        asuntoInput.setOnFocusChangeListener((v, hasFocus) -> {

            EditText field = (EditText) v;
            tracker.trackTextChange(field, hasFocus, "add_subject");

        });

        lugarInput.setOnFocusChangeListener((v, hasFocus) -> {

            EditText field = (EditText) v;
            tracker.trackTextChange(field, hasFocus, "add_place");

        });

        descripcionInput.setOnFocusChangeListener((v, hasFocus) -> {

            EditText field = (EditText) v;
            tracker.trackTextChange(field, hasFocus, "add_description");

        });

        // When the configured labels parse, they replace the hints, the level captions, the visit
        // label and the four validation messages. If parsing fails, the defaults set on the fields
        // stay.
        try {
            this.labels = MscUtils.parseEtiquetas(settingsStore);
            if (this.labels != null) {
                contactoLayout.setHint(String.format("%s", this.labels.getLblCuenta()));
                asuntoLayout.setHint(String.format("%s", this.labels.getLblAsunto()));
                lugarLayout.setHint(String.format("%s", this.labels.getLblLugar()));
                tipoVisita1Text.setText(String.format("%s", this.labels.getLblTipoVisita1()));
                tipoVisita2Text.setText(String.format("%s", this.labels.getLblTipoVisita2()));
                tipoVisita3Text.setText(String.format("%s", this.labels.getLblTipoVisita3()));
                visitaLabel = this.labels.getLblVisita();

                msgCuenta = "Seleccione el campo " + this.labels.getLblCuenta();
                msgAsunto = "Introduzca el campo " + this.labels.getLblAsunto();
                msgLugar = "Introduzca el campo " + this.labels.getLblLugar();
                msgTipoVisita = "Seleccione el campo " + this.labels.getLblTipoVisita1();
            }
        } catch (Exception e) {
            Timber.e(e);
        }


        appPedidos.currentMethod = "frmCitaInfo.setData()";
        Cursor cur = null;

        // touch and the refresh in finally wrap the read of the stored record.
        database.touch();

        try {
            // Escape quotes for the SQL literal
            String safeIdMovil = idMovil == null ? null : idMovil.replace("'", "''");
            // Single quotes in IdMovil are doubled so the value fits inside the quoted SQL
            // literal. If no row matches, for example for a new record, every field stays empty.
            cur = database.rawQuery2("SELECT * FROM CIT WHERE IdMovil='" + safeIdMovil + "'");
            if (cur.moveToFirst()) {

                // The account id is parsed as an int for the name lookup, so non-numeric text
                // throws and is only logged, which stops the rest of the load.
                idContacto = cur.getString(cur.getColumnIndex("idcont"));

                String accountName = AppComponents.dialogs.getAccountName(
                        cur.getString(cur.getColumnIndex("cont")),
                        context.getApplicationContext(), Integer.parseInt(idContacto)
                );

                // An empty account name is shown as a single space. Validation looks at idContacto
                // and ignores this text.
                contactoInput.setText(accountName.equals("") ? " " : accountName);

                asuntoInput.setText(cur.getString(cur.getColumnIndex("asn")));
                lugarInput.setText(cur.getString(cur.getColumnIndex("lug")));
                fechaInicioInput.setText(AppComponents.dialogs.formatDateTimeDisplay(cur.getString(cur.getColumnIndex("fecini"))));
                fechaFinInput.setText(AppComponents.dialogs.formatDateTimeDisplay(cur.getString(cur.getColumnIndex("fecfin"))));
                descripcionInput.setText(cur.getString(cur.getColumnIndex("_desc")));

                fechaProgramada = cur.getString(cur.getColumnIndex("fecprog"));
                fechaInicioCita = cur.getString(cur.getColumnIndex("fecini"));
                notas = cur.getString(cur.getColumnIndex("notas"));

                // Restores the first-level selection by finding the row position of the stored
                // type id in the level-one cursor.
                int idTipoVisita = cur.getInt(cur.getColumnIndex("idtipvis"));
                int position = AppComponents.dialogs.getCursorPositionById(idTipoVisita, tipoVisitaCursor);
                tipoVisitaSpinner.setSelection(position, true);

                idTipoVisitaNiv2 = cur.getInt(cur.getColumnIndex("idtipvisniv2"));
                idTipoVisitaNiv3 = cur.getInt(cur.getColumnIndex("idtipvisniv3"));
                // These flags record whether the stored record already has a second-level or
                // third-level type, meaning an id greater than 0.
                hasNiv2 = idTipoVisitaNiv2 > 0;
                hasNiv3 = idTipoVisitaNiv3 > 0;

                int newLines = cur.getInt(cur.getColumnIndex("lnnueva"));
                int cap = cur.getInt(cur.getColumnIndex("lnportacion"));

                newLinesInput.setText(String.valueOf(newLines));
                portacionInput.setText(String.valueOf(cap));

            }


            // A blank start, such as on a new record, gets defaults built from the next hour. The
            // returned values fill the start and end display fields, the notice date, and the
            // storage-format start.
            if (fechaInicioInput.getText().length() == 0 || fechaInicioInput.getText().toString().trim().equals("")) {

                ContactInfo contactInfo = MscUtils.buildDateStrings(MscUtils.getNextHourDate(), true);

                fechaInicioInput.setText(contactInfo.getName());
                fechaFinInput.setText(contactInfo.getEmail());

                // Default notice settings are the notice date from the same builder, priority 3
                // with the label "ALTA", and periodicity 2, all written to TMPNOT.
                database.setTmpNoticeDate(contactInfo.getPhone());
                database.setTmpNoticePri(3, "ALTA");
                database.setTmpNoticePer(2);

                fechaInicioCita = contactInfo.getMobile();

            }

        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            database.refresh();
        }

        int[] colorArray;
        // Context.getColor exists only from API 23 (M). Earlier versions use the older
        // Resources.getColor, and both branches produce the same four colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorArray = new int[]{context.getColor(R.color.fab_green_light), context.getColor(R.color.fab_green_light), context.getColor(R.color.fab_orange_dark), context.getColor(R.color.fab_light_blue),};
        } else {
            colorArray = new int[]{getResources().getColor(R.color.fab_green_light), getResources().getColor(R.color.fab_green_light), getResources().getColor(R.color.fab_orange_dark), getResources().getColor(R.color.fab_light_blue),};
        }
        activity.fabSpeedDial.setMiniFabBackgroundTintList(colorArray);
        activity.fabSpeedDial.setMiniFabTitleTextColorArray(colorArray);

        // A stored record whose status extra is 1 shows the speed dial. The ordinal switch below
        // can still change that.
        if (citaId != 0) {
            if (extras.getInt("est") == 1) {
                activity.fabSpeedDial.setVisibility(View.VISIBLE);
            }
        }
        activity.fabSpeedDial.setMenuListener(new ActivityFabMenuListener(this));

        activity.setSaveVisible(true);

        // Fab and save button depend on the position of the status in ActivityStatus
        switch (ActivityStatus.fromCode(extras.getInt("est")).ordinal()) {
            // The switch works on the enum ordinal of the status, not on its code. Ordinal 0 hides
            // the speed dial and keeps saving enabled.
            case 0:
                activity.fabSpeedDial.setVisibility(View.GONE);

                break;
            case 1:
                activity.fabSpeedDial.setVisibility(View.VISIBLE);
                break;

            // Ordinals 2, 3 and 6 hide the save button and lock the form. Only ordinal 3 also
            // hides the speed dial.
            case 2:
                activity.fabSpeedDial.setVisibility(View.VISIBLE);
                activity.setSaveVisible(false);
                disableFields();
                break;
            case 3:
                activity.fabSpeedDial.setVisibility(View.GONE);

                activity.setSaveVisible(false);
                disableFields();
                break;
            // Ordinals 1 and 4 show the speed dial and keep saving enabled. Ordinal 5 and any
            // other value reach default, which leaves things as set above.
            case 4:
                activity.fabSpeedDial.setVisibility(View.VISIBLE);

                break;
            case 6:
                activity.fabSpeedDial.setVisibility(View.VISIBLE);
                activity.setSaveVisible(false);
                disableFields();

                break;
            default:
                break;
        }

        // The theme is applied last, after all views and visibility have been set.
        AppComponents.theme.applyTheme(this.rootView, this, true);
        return this.rootView;

    }

    /**
     * Reports a visit-type change to the tracker, but only while the record is Creada, Programada
     * or Iniciada.
     */
    public void changeVisitType(String visitId) {
        List<ActivityStatus> enabledStatus = new ArrayList<>();
        enabledStatus.add(ActivityStatus.Creada);
        enabledStatus.add(ActivityStatus.Programada);
        enabledStatus.add(ActivityStatus.Iniciada);

        ActivityStatus status = ActivityStatus.fromCode(extras.getInt("est"));

        if (enabledStatus.contains(status)) {

            tracker.trackSelection("change_type_visit", visitId);

        }

    }

    /**
     * Picks up the account chosen in the list started with request 56200. The choice is read from
     * shared fields on the application object rather than from resultData, and "0" there means
     * nothing was chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (requestCode == 56200 && !app.clienteSeleccionadoId.trim().equals("0")) {

            idContacto = app.clienteSeleccionadoId.trim();
            contactoInput.setText(app.clienteSeleccionadoNombre.trim());
            // Choosing an account also replaces the place with that account's stored address.
            lugarInput.setText(app.getDataDao().getCntasById(idContacto).direccion);

        }

    }

    /**
     * Shows the date and time dialog, pre-filled from the current field text, and writes the
     * chosen value back to the start or end fields.
     */
    private void showDatePicker(final boolean isStart, String fecha) {

        appPedidos.hideKeyboard(getActivity());

        appPedidos.currentMethod = "frmEmailInfo.fechaDialog(String fecha)";

        // The tracker bundle names the control that was opened. The local extras here hides the
        // fragment's extras field.
        String calendarIdShow = isStart ? "control_start_date" : "control_finish_date";

        Bundle extras = new Bundle();
        extras.putString("show_calendar_id_control", calendarIdShow);

        tracker.trackEventWithBundle("show_calendar", extras);

        AlertDialog alert = AppComponents.dialogs.showDateDialog(getActivity(), "Seleccione la Fecha");
        alert.show();

        final DatePicker datePicker = (DatePicker) alert.findViewById(R.id.dpFecha);
        final TimePicker timePicker = (TimePicker) alert.findViewById(R.id.tpHora);

        // The display text is read at fixed character positions: day 0–1, month 3–4, year 6–9,
        // hour 11–12, minute 14–15, and an AM/PM marker at 17–18.
        if (!fecha.equals("")) {
            int year, month, day, hour, minute;
            String AmPm = "AM";
            try {
                // A shorter text without the marker throws here, and AmPm then stays "AM". The
                // other substrings below have no such guard and are not caught.
                AmPm = fecha.substring(17, 19);
            } catch (Exception ex) {
                Timber.e(ex);
            }

            year = Integer.parseInt(fecha.substring(6, 10));
            // DatePicker months count from zero, so a month field of "03" becomes 2.
            month = Integer.parseInt(fecha.substring(3, 5)) - 1;
            day = Integer.parseInt(fecha.substring(0, 2));
            // convertTo24Hour turns the 12-hour field and its marker into the hour passed to the
            // TimePicker.
            hour = AppComponents.dialogs.convertTo24Hour(Integer.parseInt(fecha.substring(11, 13)), false, AmPm);
            minute = Integer.parseInt(fecha.substring(14, 16));

            // set current date into date picker
            datePicker.updateDate(year, month, day);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        Button btnOk = (Button) alert.findViewById(R.id.btnOk);
        Button btnCancel = (Button) alert.findViewById(R.id.btnCancel);

        btnOk.setBackgroundColor(AppComponents.dialogs.getAppColor(context.getApplicationContext()));

        btnCancel.setBackgroundColor(AppComponents.dialogs.getAppColor(context.getApplicationContext()));

        btnCancel.setOnClickListener(view -> {

            tracker.trackEventWithBundle("confirmation_cancel", extras);
            alert.dismiss();

        });

        // The OK handler builds the chosen date, fills the fields and closes the dialog. If
        // anything throws, the error is logged and the dialog stays open.
        btnOk.setOnClickListener(view -> {

            tracker.trackEventWithBundle("confirmation_accept", extras);

            try {
                // Asking for focus on both pickers comes before their values are read.
                datePicker.requestFocus();
                timePicker.requestFocus();

                // The deprecated Date constructor takes the year as an offset from 1900, so the
                // picker's four-digit year is reduced by 1900. Seconds are always 0.
                Date date = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // buildDateStrings returns its strings in ContactInfo getters; isStart is passed
                // in so the builder can produce the extra start-related values.
                ContactInfo contactInfo = MscUtils.buildDateStrings(date, isStart);

                // Choosing a start rewrites the end field and the TMPNOT notice date, and also
                // updates fechaInicioCita, so the later checks compare against the new start.
                if (isStart) {

                    fechaInicioInput.setText(contactInfo.getName());
                    fechaFinInput.setText(contactInfo.getEmail());
                    database.setTmpNoticeDate(contactInfo.getPhone());

                    fechaInicioCita = contactInfo.getMobile();

                } else {

                    // Choosing an end changes only the end display field.
                    fechaFinInput.setText(contactInfo.getName());

                }

                //Cerramos el aviso (dialog)
                alert.dismiss();


            } catch (Exception ex) {
                Timber.e(ex);
            }
        });
    }

    /**
     * Returns the first failed rule's message, or an empty string when every check passes. Every
     * error is returned at once, so if anything throws, the exception is logged and its text is
     * returned.
     */
    String validateAppointment(boolean validarAviso, boolean validarFecha, String cambioEstado) {
        // Checks run in this order and the first failure is returned: account, subject, place,
        // description, start, end, type list, end not before start, notice date, periodicity,
        // start after now, notice after now, notice not after start, and overlap.
        appPedidos.currentMethod = "frmActividad.ValidaCita()";

        String error = "";
        int estado;
        try {

            estado = extras.getInt("est");

            // The account check tests idContacto and ignores the contact text, so a record with no
            // chosen account fails here.
            if (idContacto.trim().equals("0")) {
                error = msgCuenta;
                return error;
            }

            if (asuntoInput.getText().toString().trim().equals("")) {
                error = msgAsunto;
                return error;
            }

            if (lugarInput.getText().toString().trim().equals("")) {
                error = msgLugar;
                return error;
            }

            if (descripcionInput.getText().toString().trim().equals("")) {
                error = "Introduzca la Descripción";
                return error;
            }

            if (fechaInicioInput.getText().toString().trim().equals("")) {
                error = "Introduzca la Fecha y Hora de Inicio";
                return error;
            }

            if (fechaFinInput.getText().toString().trim().equals("")) {
                error = "Introduzca la Fecha y Hora de Fin";
                return error;
            }

            // Fails only when the level-one cursor has no rows at all. Which row is selected is
            // not checked.
            if (tipoVisitaCursor.getCount() <= 0) {
                error = msgTipoVisita;
                return error;
            }

            // Both display dates are parsed here for the range and notice checks. A parse failure
            // throws and is returned as the exception text.
            Date fechaInicio = AppComponents.dialogs.parseDateTimeDisplay(fechaInicioInput.getText().toString().trim());
            Date fechaFin = AppComponents.dialogs.parseDateTimeDisplay(fechaFinInput.getText().toString().trim());

            Timber.d("cambioEstado:" + cambioEstado + ",Estado:" + estado);

            // Skipped for the "Iniciar" and "Finalizar" changes and for a record already Iniciada.
            // Date.compareTo returns -1 only when the end is strictly earlier, so equal start and
            // end pass.
            if (!cambioEstado.equals("Iniciar")
                    && !cambioEstado.equals("Finalizar")
                    && estado != ActivityStatus.Iniciada.getCode()) {
                if (fechaFin.compareTo(fechaInicio) == -1) {
                    error = "La Fecha de Fin tiene que ser mayor que la Fecha de Inicio";
                    return error;
                }
            }

            //Datos Notificacion
            String fechaTipoAviso = "";
            String periodicidadAviso = "";
            // The notice date and periodicity come from the first TMPNOT row. With no row both
            // stay empty and the notice-date check fails.
            Cursor tmpNotice = database.rawQuery2("SELECT * FROM TMPNOT");
            if (tmpNotice != null && tmpNotice.moveToFirst()) {
                fechaTipoAviso = tmpNotice.getString(2).trim();
                periodicidadAviso = tmpNotice.getString(tmpNotice.getColumnIndex("per")).trim();
            }
            if (tmpNotice != null) {
                tmpNotice.close();
            }

            if (fechaTipoAviso.trim().equals("")) {
                error = "Introduzca la Fecha y Hora de Aviso";
                return error;
            }

            // Only an empty periodicity is rejected here. The 0 to 99 range in the message is not
            // tested, and non-numeric text throws on the next line.
            if (periodicidadAviso.trim().equals("")) {
                error = "La periodicidad debe de estar del rango 0 a 99";
                return error;
            }

            int periodicidad = Integer.valueOf(periodicidadAviso);

            // Time-based checks apply only when the record is not Iniciada.
            if (estado != ActivityStatus.Iniciada.getCode()) {

                Date fechaHoraNotificacion = AppComponents.dialogs.parseDateTime(fechaTipoAviso.trim());
                Date fechaHoraActual = new Date();

                // Seconds and milliseconds are set to zero so the comparisons work by the minute.
                // If the clock reads 10:15:42, a start at 10:15 fails (compareTo is 0) and a start
                // at 10:16 passes.
                Calendar cal = Calendar.getInstance();
                cal.setTime(fechaHoraActual);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                fechaHoraActual = cal.getTime();

                if (validarFecha) {
                    // The start used here comes from fechaInicioCita, in storage format, not from
                    // the display field. It is set on load, by the default builder and by the date
                    // dialog.
                    Date fechaHoraInicio = AppComponents.dialogs.parseDateTime(fechaInicioCita);

                    if (cambioEstado.equals("Guardar") && fechaHoraInicio.compareTo(fechaHoraActual) <= 0) {
                        error = "La Fecha de Inicio tiene que ser mayor al día y hora actual del sistema";
                        return error;
                    }
                }

                // The notice must be in the future only when it repeats (periodicity above 0),
                // notice checking was requested, and the record is Creada or Programada.
                if (periodicidad > 0 && validarAviso && (estado == ActivityStatus.Creada.getCode() || estado == ActivityStatus.Programada.getCode())) {

                    if (fechaHoraNotificacion.compareTo(fechaHoraActual) <= 0) {
                        error = "La Fecha y hora de aviso tiene que ser mayor al día y hora actual del sistema";
                        return error;
                    }
                }

                // compareTo returns 1 only when the notice is strictly later than the start, so a
                // notice at the exact start time passes.
                if (fechaHoraNotificacion.compareTo(fechaInicio) == 1) {
                    error = "La Hora y fecha de Aviso debe ser Menor a la Fecha de Inicio de la Cita";
                    return error;
                }
            }

            // The overlap check runs only for changes other than "Iniciar" and "Finalizar" on a
            // record that is not Iniciada. It passes the storage-format range and this record's
            // IdMovil to hasCitConflict.
            if (!cambioEstado.equals("Iniciar")
                    && !cambioEstado.equals("Finalizar")) {
                if (estado != ActivityStatus.Iniciada.getCode()) {

                    if (database.hasCitConflict(
                            AppComponents.dialogs.convertDisplayDateTime(fechaInicioInput.getText().toString().trim()),
                            AppComponents.dialogs.convertDisplayDateTime(fechaFinInput.getText().toString().trim()),
                            idMovil
                    )) {
                        error = "Ya existe otra " + visitaLabel + " en el rango de fecha seleccionado";
                        return error;
                    }
                }
            }


        } catch (Exception e) {
            // Any exception thrown by the checks is logged, and its text becomes the returned
            // error.
            Timber.e(e);
            error = e.toString();
        }

        return error;
    }

    /**
     * Forwards a named event to the tracker so the inner tasks can log through the fragment.
     */
    public void logEvent(String event) {
        tracker.trackEvent(event);
    }

    /**
     * Runs saveAppointment off the main thread and shows a progress dialog. The result code is 0
     * for success and 1 for failure, and the message is kept for display.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveAppointmentTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialogCompat progressDialog;

        /**
         * Overwritten by saveAppointment's result in doInBackground before onPostExecute reads it.
         */
        String resultMessage = "easy";

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod = "frmActividad.guardar.onPreExecute()";

            try {

                // clear focus from input fields
                asuntoInput.clearFocus();
                // Clearing focus fires the focus listeners set in onCreateView, which pass each
                // field to the tracker with hasFocus false before the save starts.
                lugarInput.clearFocus();
                descripcionInput.clearFocus();

                progressDialog = new ProgressDialogCompat(getActivity(),
                        getActivity().getString(R.string.app_name),
                        "Guardando " + visitaLabel + "...");

                progressDialog.show();

            } catch (Exception e) {
                Timber.e(e);
            }

        }

        @Override
        protected Integer doInBackground(Void... param) {

            appPedidos.currentMethod = "frmActividad.guardar.doInBackground(Void... params)";

            int retVal = 1;

            resultMessage = saveAppointment();

            // Only an empty result counts as success, and only then are the save event logged and
            // a sync requested.
            if (resultMessage.trim().length() == 0) {
                retVal = 0;

                logEvent("save_activitiy");
                sendVisits();
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Integer i) {
            appPedidos.currentMethod = "frmActividad.guardar.onPostExecute(Integer i)";
            try {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            } catch (Exception e) {
                Timber.e(e);
            }

            // On success the screen shows the stored message and closes the activity. On failure
            // it stays open with the validation or exception text.
            if (i == 0) {

                AppComponents.dialogs.showMsgboxInflater(visitaLabel + " Almacenada", context, getActivity().getLayoutInflater());
                getActivity().finish();
            } else {
                AppComponents.dialogs.showMsgboxInflater(resultMessage, context, getActivity().getLayoutInflater());
            }
        }

    }

    /**
     * Marks the appointment as started without running validation. It records a location and
     * battery detail, sets the start to now and the end to one hour later, stores Iniciada with
     * history, and requests a sync.
     */
    @SuppressLint("StaticFieldLeak")
    class StartAppointmentTask extends AsyncTask<Void, Void, String> {

        private ProgressDialogCompat progressDialog;

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod = "frmActividad.finalizarCita.onPreExecute()";

            logEvent("start_activity");

            try {

                progressDialog = new ProgressDialogCompat(context,
                        context.getString(R.string.app_name),
                        "Iniciando " + visitaLabel + "...");

                progressDialog.show();

            } catch (Exception e) {
                Timber.e(e);
            }


        }

        @Override
        protected String doInBackground(Void... params) {

            appPedidos.currentMethod = "frmActividad.iniciarCita.doInBackground(Void... params)";

            // The location is read before the try block, so a failure here is not turned into a
            // message.
            LocationSnapshot currentLocation = AppComponents.location.getLocationInfo(context);
            String msg = "";
            try {

                Calendar calendario = Calendar.getInstance();
                calendario.setTime(new Date());
                Date dtHoy = calendario.getTime();

                String startVisitDate = AppComponents.dialogs.formatDateTime(new Date());
                String startedAtAt = AppComponents.dialogs.formatDateTime(dtHoy);

                // The battery level comes back as a string and is parsed as an int. Non-numeric
                // text throws, and its text becomes the returned message.
                String batteryLevel = AppComponents.device.getBatteryLevel(context);

                // The final argument 0 is the detail flag for a start; FinishAppointmentTask
                // passes 1.
                database.saveDetail(idMovil, startedAtAt, currentLocation.getLatitude(), currentLocation.getLongitude(),
                        currentLocation.getSpeed(), Integer.parseInt(batteryLevel), 0
                );

                database.setCitStartDate(startVisitDate, idMovil);

                // The end is one hour after the start. A start at 09:40 gets an end of 10:40
                // written by setCitEndDate.
                calendario.add(Calendar.HOUR_OF_DAY, 1);

                Date dtDespues = calendario.getTime();
                startedAtAt = AppComponents.dialogs.formatDateTime(dtDespues);

                database.setCitEndDate(startedAtAt, idMovil);
                // The status changes only after both dates are written, and the history entry uses
                // the same Iniciada code.
                database.updateCitStatus(idMovil, ActivityStatus.Iniciada.getCode());

                database.addActivityHistory("cit", idMovil,
                        ActivityStatus.Iniciada.getCode(),
                        extras.getInt("idu"));

                //Envio
                sendVisits();
            } catch (Exception ex) {
                msg = ex.toString();
            }     // Mensaje de notificacion
            return msg;
        }

        @Override
        protected void onPostExecute(final String msg) {
            appPedidos.currentMethod = "frmActividad.iniciarCita.onPostExecute(String msg)";

            //Cerramos la ventana de progreso
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A non-empty message means an exception and leaves the screen open. An empty one
            // clears notification 1541, shows the started message and closes the activity.
            if (msg.length() > 0) {
                AppComponents.dialogs.showMsgboxInflater(msg, context, getActivity().getLayoutInflater());
            } else {

                AppComponents.dialogs.clearNotification(getActivity().getApplicationContext(), 1541);
                AppComponents.dialogs.showMsgboxInflater(visitaLabel + " Iniciada", context, getActivity().getLayoutInflater());
                getActivity().finish();

            }

        }

    }

    /**
     * Sets the stored status to Cancelada, records history and requests a sync, with no validation
     * and no date changes.
     */
    @SuppressLint("StaticFieldLeak")
    class CancelAppointmentTask extends AsyncTask<Void, Void, String> {

        private ProgressDialogCompat progressDialog;

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod = "frmActividad.finalizarCita.onPreExecute()";

            logEvent("cancel_activity");

            try {

                progressDialog = new ProgressDialogCompat(context,
                        context.getString(R.string.app_name),
                        "Anulando " + visitaLabel + "...");

                progressDialog.show();

            } catch (Exception e) {
                Timber.e(e);
            }


        }

        @Override
        protected String doInBackground(Void... params) {

            appPedidos.currentMethod = "frmActividad.iniciarCita.doInBackground(Void... params)";

            String msg = "";
            try {

                //Cambiar el Estado de Asistencia
                database.updateCitStatus(idMovil, ActivityStatus.Cancelada.getCode());

                // The history entry uses the same Cancelada code and the "idu" extra as the user.
                database.addActivityHistory("cit", idMovil,
                        ActivityStatus.Cancelada.getCode(),
                        extras.getInt("idu"));

                //Envio
                sendVisits();
            } catch (Exception ex) {
                msg = ex.toString();
            }        // Mensaje de notificacion
            return msg;
        }

        @Override
        protected void onPostExecute(final String msg) {
            appPedidos.currentMethod = "frmActividad.iniciarCita.onPostExecute(String msg)";

            //Cerramos la ventana de progreso
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Just as for a start, an error keeps the screen open, and success clears notification
            // 1541, confirms and closes the activity.
            if (msg.length() > 0) {

                AppComponents.dialogs.showMsgboxInflater(msg, context, getActivity().getLayoutInflater());

            } else {

                AppComponents.dialogs.clearNotification(getActivity().getApplicationContext(), 1541);
                AppComponents.dialogs.showMsgboxInflater(visitaLabel + " Anulada", context, getActivity().getLayoutInflater());
                getActivity().finish();

            }

        }

    }

    /**
     * Records a final location and battery detail, sets the end date to now, stores Realizada with
     * history, and requests a sync, all without validation.
     */
    @SuppressLint("StaticFieldLeak")
    class FinishAppointmentTask extends AsyncTask<Void, Void, String> {

        private ProgressDialogCompat progressDialog;

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod = "frmActividad.finalizarCita.onPreExecute()";

            logEvent("finish_activity");

            try {

                progressDialog = new ProgressDialogCompat(context,
                        context.getString(R.string.app_name),
                        "Finalizando " + visitaLabel + "...");

                progressDialog.show();

            } catch (Exception e) {
                Timber.e(e);
            }

        }

        @Override
        protected String doInBackground(Void... params) {

            appPedidos.currentMethod = "frmActividad.finalizarCita.doInBackground(Void... params)";

            // The location is read outside the try block. A battery level that does not parse as
            // an int becomes the returned message.
            LocationSnapshot currentLocation = AppComponents.location.getLocationInfo(context);
            String msg = "";
            try {

                String endedAt = AppComponents.dialogs.formatDateTime(new Date());

                String batteryLevel = AppComponents.device.getBatteryLevel(context);

                // The final argument 1 marks this detail as a finish, in contrast to 0 when
                // starting.
                database.saveDetail(idMovil, endedAt,
                        currentLocation.getLatitude(), currentLocation.getLongitude(),
                        currentLocation.getSpeed(), Integer.parseInt(batteryLevel), 1
                );

                // The stored end is replaced with the actual finish time, overwriting any earlier
                // value, including the one-hour end set on start.
                database.setCitEndDate(endedAt, idMovil);

                //Cambiar el Estado de Asistencia
                database.updateCitStatus(idMovil, ActivityStatus.Realizada.getCode());

                database.addActivityHistory("cit", idMovil,
                        ActivityStatus.Realizada.getCode(),
                        extras.getInt("idu"));

                //Envio
                sendVisits();
            } catch (Exception ex) {
                msg = ex.toString();
            }        // Mensaje de notificacion
            return msg;
        }

        @Override
        protected void onPostExecute(final String msg) {
            appPedidos.currentMethod = "frmActividad.finalizarCita.onPostExecute(String msg)";

            //Cerramos la ventana de progreso
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Timber.e(e);
            }

            // A non-empty message means one of the writes threw, and the screen stays open.
            // Otherwise it shows the finished message and closes the activity.
            if (msg.length() > 0) {
                AppComponents.dialogs.showMsgboxInflater(msg, context, getActivity().getLayoutInflater());
            } else {
                AppComponents.dialogs.showMsgboxInflater(visitaLabel + " Finalizada", context, getActivity().getLayoutInflater());
                getActivity().finish();
            }

        }

    }

}
