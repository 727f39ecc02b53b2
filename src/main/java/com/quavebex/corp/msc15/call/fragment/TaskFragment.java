/*
 * Edits one task through the TMPTSK temporary row rather than the stored record: onCreateView
 * copies the task into TMPTSK and loads the stored copy, every subject or description edit and
 * every picked date is written straight back to TMPTSK, and onResume fills the fields from that
 * row. Saving, applying and cancelling each run validateAndSave off the UI thread with action code
 * 1, 2 or 3. validateAndSave checks the TMPTSK values and the host's reminder, then inserts or
 * updates the task from TMPTSK and starts a task sync. A blank result closes the host activity,
 * and any other result is shown as the error. The host must be frmActividad, which supplies the
 * label text, the speed-dial menu and reminder validation.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ActivityStatus;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.contract.Checkable;
import com.quavebex.corp.msc15.contract.Marker;
import com.quavebex.entidades.ContactInfo;
import com.quavebex.entidades.TaskRecord;
import com.quavebex.util.MscUtils;

import app.ui.dialog.ProgressDialogCompat;
import app.db.AgendaDao;
import app.db.TaskRepository;

import logging.core.Logger;

import corp.msc.pro.R;

import java.util.Date;

public class TaskFragment extends Fragment
        implements Checkable, Marker {
    /**
     * Serves both the stored task and the TMPTSK working row that every edit on this screen writes
     * to.
     */
    private TaskRepository taskDao;
    /**
     * Brackets saves with touch/flush and holds the temporary notice date, priority and period.
     */
    private AgendaDao sessionManager;
    private Context context;
    private EditText txtAsunto;
    private EditText txtFecIni;
    private EditText txtFecFin;
    private EditText txtDescripcion;
    private RelativeLayout rlFecIni;
    private RelativeLayout rlFecFin;
    /**
     * Set only when the host is frmActividad. Its moduleLabelText builds every progress and result
     * message.
     */
    private frmActividad activity;
    /**
     * Stored snapshot taken after the temp copy. For actions 2 and 3, validateAndSave compares
     * TMPTSK values against it.
     */
    private TaskRecord task;
    /**
     * 0 means a new task: validateAndSave inserts instead of updating, and the speed dial is not
     * made visible.
     */
    private int taskId = 0;
    private ModuleEventTracker tracker;

    /**
     * Runs validateAndSave(3) in the background. Like its two siblings, it maps a blank message to
     * 0 (success) and anything else to 1.
     */
    @SuppressLint({"StaticFieldLeak"})
    class CancelTask extends AsyncTask<Void, Void, Integer> {
        // Replaced by validateAndSave's message in doInBackground before onPostExecute reads it.
        String s ="easy";

        private ProgressDialogCompat progressDialog;

        CancelTask() {
        }

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod = "frmActividad.anular.onPreExecute()";
            // A failure to build or show the progress dialog is only logged, and the background
            // work still runs.
            try {
                this.progressDialog = new ProgressDialogCompat(TaskFragment.this.context, TaskFragment.this.context.getString(R.string.app_name), "Cancelando " + activity.moduleLabelText + "...");
                this.progressDialog.show();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            appPedidos.currentMethod = "frmActividad.anular.doInBackground(Void... params)";
            int resultado = 1;
            s =validateAndSave(3);
            // Only a blank or whitespace-only message counts as success, so a cancel event is
            // tracked only then.
            if (s.trim().length() == 0) {
                resultado = 0;
                trackEvent("cancel_activity");
            }
            return Integer.valueOf(resultado);
        }

        @Override
        protected void onPostExecute(Integer v) {
            appPedidos.currentMethod = "frmActividad.anular.onPostExecute(Integer i)";
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // On success it clears notification 1540, reports the label plus " Cancelada" and
            // closes the host. Otherwise it shows the error and keeps the form open for
            // correction.
            if (v.intValue() == 0) {
                AppComponents.dialogs.clearNotification(context.getApplicationContext(), 1540);
                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText + " Cancelada", context, getActivity().getLayoutInflater());
                getActivity().finish();
                return;
            }
            AppComponents.dialogs.showMsgboxInflater(s, context, getActivity().getLayoutInflater());
        }
    }

    /**
     * Runs validateAndSave(2) to mark the task as done. Only existing tasks in the state that
     * TaskMenuListener checks can reach it.
     */
    @SuppressLint({"StaticFieldLeak"})
    class ApplyTask extends AsyncTask<Void, Void, Integer> {
        String s ="easy";
        private ProgressDialogCompat progressDialog;

        ApplyTask() {
        }

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod = "frmActividad.aplicar.onPreExecute()";
            try {
                this.progressDialog = new ProgressDialogCompat(TaskFragment.this.context, TaskFragment.this.context.getString(R.string.app_name), "Realizando " + activity.moduleLabelText + "...");
                this.progressDialog.show();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            appPedidos.currentMethod = "frmActividad.aplicar.doInBackground(Void... params)";
            int resultado = 1;
            // This touch/flush pair wraps validateAndSave, which makes its own touch/flush calls
            // inside.
            sessionManager.touch();
            s =validateAndSave(2);
            sessionManager.flush();
            if (s.trim().length() == 0) {
                resultado = 0;
                trackEvent("finish_activity");
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Integer v) {
            appPedidos.currentMethod = "frmActividad.aplicar.onPostExecute(Integer i)";
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Unlike saving, a successful apply also clears notification 1540 before closing.
            if (v == 0) {
                AppComponents.dialogs.clearNotification(context.getApplicationContext(), 1540);
                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText + " Realizada", context, getActivity().getLayoutInflater());
                getActivity().finish();

            } else {
                AppComponents.dialogs.showMsgboxInflater(s, context, getActivity().getLayoutInflater());
            }
        }
    }

    /**
     * Runs validateAndSave(1), the strict check that needs all four fields filled. It is started
     * by isChecked.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class SaveTask extends AsyncTask<Void, Void, Integer> {
        String s ="easy";

        private ProgressDialogCompat progressDialog;

        SaveTask() {
        }

        @Override
        protected void onPreExecute() {
            appPedidos.currentMethod = "frmActividad.guardar.onPreExecute()";
            try {
                this.progressDialog = new ProgressDialogCompat(TaskFragment.this.context, TaskFragment.this.context.getString(R.string.app_name), "Guardando " + activity.moduleLabelText + "...");
                this.progressDialog.show();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            appPedidos.currentMethod = "frmActividad.guardar.doInBackground(Void... params)";
            int resultado = 1;
            s =  validateAndSave(1);
            if (s.trim().length() == 0) {
                resultado = 0;
                trackEvent("save_activitiy");
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Integer v) {
            appPedidos.currentMethod = "frmActividad.guardar.onPostExecute(Integer i)";
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (v.intValue() == 0) {
                AppComponents.dialogs.showMsgboxInflater(activity.moduleLabelText + " Almacenada", context, getActivity().getLayoutInflater());
                getActivity().finish();
                return;
            }
            AppComponents.dialogs.showMsgboxInflater(s, context, getActivity().getLayoutInflater());
        }
    }

    /**
     * Intent extras. They may be null when the activity was started without any, and
     * TaskMenuListener reads "est" from them.
     */
    Bundle parametros;
    @Override
    public View onCreateView(LayoutInflater inflaterf, ViewGroup container, Bundle savedInstanceState) {
        View root = inflaterf.inflate(R.layout.frm_fragment_tarea, container, false);
        this.context = getContext();
        // Without extras taskId stays 0, so the screen treats the task as new.
        if (!(getActivity().getIntent().getExtras() == null)) {
            parametros = getActivity().getIntent().getExtras();
            taskId = parametros.getInt("_id");
        }

        tracker = new ModuleEventTracker(context, "task");
        final appPedidos appPedidos = (appPedidos) this.context.getApplicationContext();
        this.taskDao = appPedidos.getTaskRepository();
        this.sessionManager = appPedidos.getAgendaDao();
        try {
            // TMPTSK must hold this task before onResume() and validateAndSave read it. A failed copy is
            // only logged, and the screen works on whatever TMPTSK already holds.
            taskDao.copyTaskToTemp(taskId);
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Read after the copy attempt. It stays the baseline that actions 2 and 3 compare against.
        task = taskDao.getTask(taskId);
        parametros = getActivity().getIntent().getExtras();

        if (getActivity() instanceof frmActividad) {
            activity = (frmActividad) getActivity();
        }
        this.txtAsunto = root.findViewById(R.id.txtAsunto);
        this.txtFecIni = root.findViewById(R.id.txtFecIni);
        this.txtFecFin = root.findViewById(R.id.txtFecFin);
        this.txtDescripcion = root.findViewById(R.id.txtDescripcion);
        FrameLayout icoCal = root.findViewById(R.id.icoCal);
        FrameLayout icoCal1 = root.findViewById(R.id.icoCal1);
        AppComponents.dialogs.setTrimmedInputLength("", this.txtAsunto, 100);
        AppComponents.dialogs.setTrimmedInputLength("", this.txtDescripcion, 500);
        TextInputLayout tiAsunto = root.findViewById(R.id.tiAsunto);
        TextInputLayout tiFecIni = root.findViewById(R.id.tiFecIni);
        TextInputLayout tiFecFin = root.findViewById(R.id.tiFecFin);
        TextInputLayout tiDescripcion = root.findViewById(R.id.tiDescripcion);
        AppComponents.dialogs.tintTextInputLayout(context, tiAsunto);
        AppComponents.dialogs.tintTextInputLayout(context, tiFecIni);
        AppComponents.dialogs.tintTextInputLayout(context, tiFecFin);
        AppComponents.dialogs.tintTextInputLayout(context, tiDescripcion);


        icoCal.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor( getContext() )));
        icoCal1.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor( getContext() )));
        this.rlFecIni = root.findViewById(R.id.rlFecIni);
        this.rlFecFin = root.findViewById(R.id.rlFecFin);
        // Both rows open the same picker, seeded with their own field's text. Confirming it always
        // rewrites start and end together.
        this.rlFecIni.setOnClickListener((v) -> {
            showDatePicker(txtFecIni.getText().toString(),"control_start_date");
        });
        this.rlFecFin.setOnClickListener((vfin)-> {
            showDatePicker(txtFecFin.getText().toString(),"control_finish_date");
        });
        // Every edit is written straight to TMPTSK, so validateAndSave sees the latest text
        // without reading the views.
        this.txtAsunto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable cs) {
                try {
                    taskDao.setTempAsn(cs.toString());
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
        this.txtDescripcion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable cs) {
                try {
                    taskDao.setTempDesc(cs.toString());
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });
        // The focus flag goes to the tracker along with the event name, once when focus is gained
        // and once when it is lost.
        this.txtAsunto.setOnFocusChangeListener((v,b)-> {
            EditText editText = (EditText) v;
            tracker.trackTextChange(editText,b,"add_subject");
        });
        this.txtDescripcion.setOnFocusChangeListener((v,b)-> {
            EditText editText = (EditText) v;
            tracker.trackTextChange(editText,b,"add_description");
        });
        // A cancelled or completed task opens read-only.
        if (this.parametros != null && this.parametros.getInt("est") == ActivityStatus.Cancelada.getCode()) {
            disableEditing();
        }
        if (this.parametros != null && this.parametros.getInt("est") == ActivityStatus.Realizada.getCode()) {
            disableEditing();
        }
        int[] subColor;
        // Context.getColor exists only from API 23. Older devices take the same two colors through
        // Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            subColor = new int[]{
                    context.getColor(R.color.fab_green_light),
                    context.getColor(R.color.fab_orange_dark)
            };
        } else {
            subColor = new int[]{
                    getResources().getColor(R.color.fab_green_light),
                    getResources().getColor(R.color.fab_orange_dark)
            };
        }
        activity.fabSpeedDial.setMiniFabBackgroundTintList(subColor);
        activity.fabSpeedDial.setMiniFabTitleTextColorArray(subColor);
        // The speed dial is shown only for an existing task whose status is Programada. Otherwise
        // it keeps its layout visibility.
        if (taskId != 0) {
            if (parametros.getInt("est") == ActivityStatus.Programada.getCode()) {
                activity.fabSpeedDial.setVisibility(View.VISIBLE);
            }
        }
        // The listener holds this fragment so menu picks can start ApplyTask or CancelTask.
        activity.fabSpeedDial.setMenuListener(new TaskMenuListener(TaskFragment.this));
        AppComponents.dialogs.applyTheme(getActivity());
        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
        appPedidos.currentMethod = "frmTareaInfo.setData()";
        Cursor itemCursor = null;
        try {
            // Only the first TMPTSK row is used. Its stored dates are reformatted for display.
            itemCursor = taskDao.queryCursor("SELECT * FROM TMPTSK");
            if (itemCursor.moveToFirst()) {
                txtAsunto.setText(itemCursor.getString(itemCursor.getColumnIndex("asn")));
                txtFecIni.setText(AppComponents.dialogs.formatDateTimeDisplay(itemCursor.getString(itemCursor.getColumnIndex("fecini"))));
                txtFecFin.setText(AppComponents.dialogs.formatDateTimeDisplay(itemCursor.getString(itemCursor.getColumnIndex("fecfin"))));
                txtDescripcion.setText(itemCursor.getString(itemCursor.getColumnIndex("_desc")));
            }
            // An empty start field gets a default of the next full hour. buildDateStrings returns
            // a ContactInfo whose fields carry different strings: name and email fill the start
            // and end fields, mobile and address go to the temp start and end, and phone becomes
            // the notice date.
            if ((txtFecIni.getText().length() == 0)) {
                final ContactInfo info = MscUtils.buildDateStrings(MscUtils.getNextHourDate(),true);
                txtFecIni.setText(info.getName());
                txtFecFin.setText(info.getEmail());
                taskDao.setTempStart(info.getMobile());
                taskDao.setTempEnd(info.getAddress());
                sessionManager.setTmpNoticeDate(info.getPhone());
                // Default notice settings go with the default dates: priority 3 labelled "ALTA",
                // and period 2.
                sessionManager.setTmpNoticePri(3,"ALTA");
                sessionManager.setTmpNoticePer(2);
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {

            // The cursor is closed on every path, including when reading fails.
            if (itemCursor != null) {
                itemCursor.close();
            }
        }
    }

    /**
     * Clearing focus first lets the focus listeners record their subject and description events.
     * It returns true at once, before the asynchronous save finishes.
     */
    @Override
    public boolean isChecked() {
        txtAsunto.clearFocus();
        txtDescripcion.clearFocus();
        new SaveTask().execute(new Void[0]);
        return true;
    }

    /**
     * fechaInicial is read by fixed positions: day 0-1, month 3-4, year 6-9, hour 11-12, minute
     * 14-15 and the AM/PM marker 17-18. An empty string leaves the pickers at their own defaults.
     */
    private void showDatePicker(final String fechaInicial, final String controlId) {
        appPedidos.hideKeyboard(getActivity());
        appPedidos.currentMethod = "frmEmailInfo.fechaDialog(String fecha)";
        final Bundle bundle = new Bundle();
        bundle.putString("show_calendar_id_control",controlId);
        tracker.trackEventWithBundle("show_calendar",bundle);
        final AlertDialog dialog = AppComponents.dialogs.showDateDialog(getActivity(), "Seleccione la Fecha");
        dialog.show();
        // These lookups follow dialog.show() because the dialog's content views exist only once it
        // has been shown.
        final DatePicker dpFecha = (DatePicker) dialog.findViewById(R.id.dpFecha);
        final TimePicker tpHora = dialog.findViewById(R.id.tpHora);
        if (!fechaInicial.equals("")) {
            // A string shorter than 19 characters makes the substring throw. That is logged, and
            // the hour is read as AM.
            String A_P = "AM";
            try {
                A_P = fechaInicial.substring(17, 19);
            } catch (Exception e) {
                Logger.logException(e);
            }
            // DatePicker months are 0-based, so the text month is reduced by one, e.g. "03"
            // becomes 2.
            dpFecha.updateDate(
                    Integer.parseInt(fechaInicial.substring(6, 10)),
                    Integer.parseInt(fechaInicial.substring(3, 5)) - 1,
                    Integer.parseInt(fechaInicial.substring(0, 2))
            );
            tpHora.setCurrentHour(AppComponents.dialogs.convertTo24Hour(
                    Integer.parseInt(fechaInicial.substring(11, 13)), false, A_P
            ));
            tpHora.setCurrentMinute(Integer.parseInt(fechaInicial.substring(14, 16)));

        }
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnOk.setBackgroundColor(AppComponents.dialogs.getAppColor(context.getApplicationContext()));
        btnCancel.setBackgroundColor(AppComponents.dialogs.getAppColor(context.getApplicationContext()));
        // Cancelling only tracks and closes the dialog. TMPTSK and the fields stay unchanged.
        btnCancel.setOnClickListener((v)->{
            tracker.trackEventWithBundle("confirmation_cancel",bundle);
            dialog.dismiss();
        });
//----------------------- Accept of Calendar----------------------------------------------------//
        btnOk.setOnClickListener((vok)->
        {
            tracker.trackEventWithBundle("confirmation_accept",bundle);
            try {
                    dpFecha.requestFocus();
                tpHora.requestFocus();
                // The Date constructor counts years from 1900, so the picker year Y is passed as Y
                // - 1900. Its month is already 0-based.
                final ContactInfo info = MscUtils.buildDateStrings((new Date(dpFecha.getYear() - 1900, dpFecha.getMonth(), dpFecha.getDayOfMonth(), tpHora.getCurrentHour(), tpHora.getCurrentMinute(), 0)),true);
                // TMPTSK, the notice date and both visible fields all come from the same chosen
                // moment. On failure the error is only logged and the dialog stays open.
                this.taskDao.setTempStart(info.getMobile());
                this.taskDao.setTempEnd(info.getAddress());
                this.sessionManager.setTmpNoticeDate(info.getPhone());
                this.txtFecIni.setText(info.getName());
                this.txtFecFin.setText(info.getEmail());
                dialog.dismiss();
            } catch (Exception e) {
                Logger.logException(e);
            }
        });
    }

    // Returns an empty string when the task was validated and stored, otherwise the first error message.
    private String validateAndSave(int accion) {
        appPedidos.currentMethod = "frmActividad.GuardarTASK()";
        final Bundle args = parametros != null ? parametros : new Bundle();
        // Computed before validation from the user id in the extras, which reads as 0 if absent.
        // It is used only when a new task is inserted.
        final int codigo = sessionManager.getFirstId("TSK",args.getInt("idu")) - 1;
        sessionManager.touch();
        appPedidos.currentMethod = "frmActividad.ValidaTASK()";
        String s = "";
        Cursor itemCursor = null;
        try {
            itemCursor = this.taskDao.queryCursor("SELECT * FROM TMPTSK");
            if (itemCursor.moveToFirst()) {
                final String asn = itemCursor.getString(itemCursor.getColumnIndex("asn")).trim();
                final String desc = itemCursor.getString(itemCursor.getColumnIndex("_desc")).trim();
                final String fecini = itemCursor.getString(itemCursor.getColumnIndex("fecini")).trim();
                final String fecfin = itemCursor.getString(itemCursor.getColumnIndex("fecfin")).trim();
                // Checks stop at the first empty field, in the order subject, description, start,
                // end. Apply and cancel flag an empty field only when it differs from the stored
                // task. For example, a subject blank both stored and in TMPTSK passes for action 2
                // but fails for action 1.
                if (accion != 1) {
                    if (!this.task.getSubject().trim().equals(asn) && asn.equals("")) {
                        s = "Introduzca el Asunto de la Tarea";
                    } else if (!this.task.getDescription().trim().equals(desc) && desc.equals("")) {
                        s = "Introduzca la Descripcion de la Tarea";
                    } else if (!this.task.getStartDate().trim().equals(fecini) && fecini.equals("")) {
                        s = "Introduzca la Fecha y Hora de Inicio de la Tarea";
                    } else if (!this.task.getEndDate().trim().equals(fecfin) && fecfin.equals("")) {
                        s = "Introduzca la Fecha y Hora de Fin de la Tarea";
                    }
                } else {
                    if (asn.equals("")) {
                        s = "Introduzca el Asunto de la Tarea";
                    } else if (desc.equals("")) {
                        s = "Introduzca la Descripcion de la Tarea";
                    } else if (fecini.equals("")) {
                        s = "Introduzca la Fecha y Hora de Inicio de la Tarea";
                    } else if (fecfin.equals("")) {
                        s = "Introduzca la Fecha y Hora de Fin de la Tarea";
                    }
                }
                // Dates are compared only after the field checks pass. Equal start and end pass,
                // and only an end strictly before the start is rejected.
                if (s.length() == 0) {
                    final Date dI = AppComponents.dialogs.parseDateTime(itemCursor.getString(itemCursor.getColumnIndex("fecini")));
                    final Date dF = AppComponents.dialogs.parseDateTime(itemCursor.getString(itemCursor.getColumnIndex("fecfin")));
                    if (dF.compareTo(dI) == -1) {
                        s = "La Fecha de Fin tiene que ser mayor que la Fecha de Inicio";
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            s = e.toString();
        } finally {
            if (itemCursor != null) {
                itemCursor.close();
            }
            // The refresh runs whether or not validation passed.
            sessionManager.refresh();
        }
        // The host checks the reminder for this action only after the task fields are valid.
        if (s.length()==0) {
            s = activity.validateReminder(accion,task.getNotification());
        }
        if (s.length() == 0) {
            try {
                // A new task is inserted under codigo. An existing one is updated with the action
                // code, so save, apply and cancel write through the same path.
                if (this.taskId == 0) {
                    this.taskDao.insertFromTemp(args.getInt("idu"), codigo);
                }
                else {
                    this.taskDao.updateFromTemp(args.getInt("idu"), this.taskId, accion);
                }
                // The sync starts only after the write. An exception from either still turns the
                // result into an error message.
                AppComponents.dialogs.startServiceSync(this.context, SyncType.SendTareas,null);
            } catch (Exception e) {
                Logger.logException(e);
                s = e.toString();
            }
        }
        // This flush pairs with the touch before validation and runs on every return.
        sessionManager.flush();
        return s;
    }

    /**
     * Public so the three task classes can record their success events through the shared tracker.
     */
    public void trackEvent(final String event) {
        tracker.trackEvent(event);
    }

    /**
     * Hiding the date rows removes the only way to open the picker. The text fields are both
     * disabled and made non-focusable.
     */
    private void disableEditing() {
        rlFecIni.setVisibility(View.GONE);
        rlFecFin.setVisibility(View.GONE);
        txtAsunto.setEnabled(false);
        txtAsunto.setFocusable(false);
        txtDescripcion.setEnabled(false);
        txtDescripcion.setFocusable(false);
    }
}
