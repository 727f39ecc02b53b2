/*
 * Lists one day's activities for the user. Visits, calls and mail come from AgendaDao, filtered by
 * a type list built from the modules configured for the Actividades section. Tasks come from the
 * task repository when a Tareas module exists. ActividadesLoadTask reloads the list on every
 * onResume and whenever the "brcModuloRefrescaLista" broadcast arrives; it rebuilds the adapter in
 * onPostExecute. The receiver is registered in onResume and unregistered in onPause, so these two
 * must stay paired. Tapping a row, or picking a type in the add dialog, opens frmActividad with
 * "tipo", "est", "subModulo" and id extras. The calendar button opens frmCalendar, whose result
 * changes the selected date.
 */
package com.quavebex.corp.msc15.actividades.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.agenda.adapters.ActivityListAdapter;
import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.items.model.ReportRecord;
import com.quavebex.corp.orders.frmCalendar;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.AnalyticsLogger;
import com.quavebex.util.LogWriter;

import corp.msc.pro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class frmListaActividades extends frmMasterPage implements View.OnClickListener {

    /**
     * Null until the first load task finishes; each load replaces it with a new adapter over the
     * current list.
     */
    ActivityListAdapter adapter;
    /**
     * Holds the merged activities and tasks of selectedDate; it may be null when the DAO returns
     * null and no tasks are merged.
     */
    ArrayList<ReportRecord> actividades;
    RecyclerView actividadesList;
    FrameLayout calendarButton;
    LinearLayout noDataLayout;
    Bundle extraBundle;
    TextView dayText;
    TextView monthText;
    TextView yearText;
    /**
     * Starts as today in onCreate and is replaced only by a date returned from the calendar.
     */
    Calendar selectedDate;
    RelativeLayout addLayout;
    appPedidos app;
    /**
     * Left at 0 when the intent lacks "idu" or "ide"; both are forwarded to frmActividad.
     */
    int userId;
    int entityId;
    /**
     * The order of this list is the order of the add dialog's choices, so a dialog position
     * indexes it directly.
     */
    List<Module> activityTypes;
    /**
     * Set by buildTipoFilter when a Tareas module is present; it adds tasks to each load and is
     * passed to the calendar.
     */
    boolean hasTareas = false;
    /**
     * Comma-separated quoted type codes; for example, Visitas and Correo modules give
     * "'cit','mail'".
     */
    String tipoFiltro = "";
    private AnalyticsLogger analyticsLogger;
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (Debug.isDebuggerConnected()) {
                Debug.waitForDebugger();
            }
            // Each refresh broadcast starts a fresh load of the current date.
            new ActividadesLoadTask().execute();
        }
    };

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 315 is the request code used by openCalendar; the returned "date" extra is parsed with
        // the pattern yyyy-MM-dd.
        if (resultCode == -1 && requestCode == 315) {
            try {
                Calendar newDate = Calendar.getInstance();
                newDate.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(intent.getExtras().getString("date")));
                // Only the labels change here; onResume runs after the result arrives and loads
                // the list for the new date.
                selectedDate = newDate;
                updateDateLabels(selectedDate);
            } catch (ParseException ex) {
                LogWriter writer = AppComponents.errorReporter;
                writer.reset();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCalendar:
                openCalendar();
                return;
            case R.id.llAgregar:
                showAddDialog();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmListaActividades.onCreate(Bundle savedInstanceState)";
        super.onCreate(savedInstanceState);
        View childLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.frmlistaactividades_activity, null);
        contenidoLayout.addView(childLayout);
        // Ids are read only when present, so a missing extra keeps the field at 0.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (getIntent().hasExtra("idu")) {
                userId = extras.getInt("idu");
            }
            if (getIntent().hasExtra("ide")) {
                entityId = extras.getInt("ide");
            }
        }
        app = (appPedidos) getApplicationContext();
        actividadesList = (RecyclerView) findViewById(R.id.rvActividades);
        calendarButton = (FrameLayout) findViewById(R.id.btnCalendar);
        noDataLayout = (LinearLayout) findViewById(R.id.tvNoData);
        dayText = (TextView) findViewById(R.id.tvDia);
        monthText = (TextView) findViewById(R.id.tvMes);
        yearText = (TextView) findViewById(R.id.tvAnio);
        addLayout = (RelativeLayout) findViewById(R.id.llAgregar);
        analyticsLogger = new AnalyticsLogger();
        // The modules are read once per screen; the filter and the add dialog both use this list.
        activityTypes = app.getOrderDatabase().getModulesForSection(Section.Actividades.getCode(), app.getPackageId());
        // buildTipoFilter appends to tipoFiltro, so it runs once here, before any load uses the
        // filter.
        buildTipoFilter();
        addLayout.setOnClickListener(this);
        calendarButton.setOnClickListener(this);
        noDataLayout.setVisibility(View.GONE);
        selectedDate = Calendar.getInstance();
        updateDateLabels(selectedDate);
        AppComponents.dialogs.applyTheme((Activity) this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.mBuscar).getActionView();
        searchView.clearFocus();
        EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(-1);
        searchText.setHintTextColor(-1);
        searchText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                logEvent("search", null);
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only hides the keyboard, because filtering already happens on each
                // text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering works on the current adapter; the next load builds a new adapter,
                // which drops the filter.
                adapter.getFilter().filter(newText);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actividades != null) {
            actividades.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each pause removes the receiver registered by
        // the last resume.
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, including after frmActividad or the calendar
        // closes.
        new ActividadesLoadTask().execute();
        BroadcastReceiver broadcastReceiver = refreshReceiver;
        AppComponents.device.registerReceiver(this, broadcastReceiver, new IntentFilter("brcModuloRefrescaLista"));
    }

    /**
     * Offers one choice per configured activity module; when activityTypes is null, no dialog is
     * shown.
     */
    public void showAddDialog() {
        List<String> items = new ArrayList();
        if (activityTypes != null) {
            for (int i = 0; i < activityTypes.size(); i++) {
                items.add(activityTypes.get(i).getName());
            }
            AdapterView.OnItemClickListener addActionListener = (parent, view, position, id) -> {
                Intent disDev = null;
                Bundle disDevBundle = new Bundle();
                String logId = "";
                // Each of the four known sections sets the new activity's tipo code and its screen
                // id; any other section leaves disDev null.
                switch (Section.fromCode(activityTypes.get(position).getModuleId())) {
                    case Visitas:
                        disDev = new Intent(this, frmActividad.class);
                        disDevBundle.putString("tipo", "cit");
                        disDevBundle.putInt("est", 0);
                        disDevBundle.putInt("subModulo", ScreenId.FrmActividadCitasNuevas.getCode());
                        logId = "add_visit";
                        break;
                    case Llamadas:
                        disDev = new Intent(this, frmActividad.class);
                        disDevBundle.putString("tipo", "call");
                        disDevBundle.putInt("est", 0);
                        disDevBundle.putInt("subModulo", ScreenId.FrmActividadLlamadasNuevas.getCode());
                        logId = "add_call";
                        break;
                    case Tareas:
                        disDev = new Intent(this, frmActividad.class);
                        disDevBundle.putString("tipo", "task");
                        disDevBundle.putInt("est", 0);
                        disDevBundle.putInt("subModulo", ScreenId.FrmActividadTareasNueva.getCode());
                        logId = "add_task";
                        break;
                    case Correo:
                        disDev = new Intent(this, frmActividad.class);
                        disDevBundle.putString("tipo", "mail");
                        disDevBundle.putInt("est", 0);
                        disDevBundle.putInt("subModulo", ScreenId.FrmActividadCorreoNuevo.getCode());
                        logId = "add_email";
                        break;
                }
                if (disDev != null) {
                    logEvent(logId, null);
                    disDevBundle.putInt("idu", userId);
                    disDevBundle.putInt("ide", entityId);
                    // An _id of 0 and an empty IdMovil mark the activity as new, and est 0 leaves
                    // it editable.
                    disDevBundle.putInt("_id", 0);
                    disDevBundle.putString("IdMovil", "");
                    disDevBundle.putString("nombreModulo", activityTypes.get(position).getName());
                    disDevBundle.putInt("idModulo", Section.Actividades.getCode());
                    // The caller's extras go in first, so any key also set in disDevBundle is
                    // overwritten by the new value.
                    disDev.putExtras(getIntent().getExtras());
                    disDev.putExtras(disDevBundle);
                    startActivity(disDev);
                    return;
                }
                // Modules outside the four known sections get this notice for 1500 ms and nothing
                // is opened.
                AppComponents.dialogs.showTimedDialog("NO DISPONIBLE",
                        "Esta caracteristica no está disponible para este módulo", this, 1500L);
            };
            AppHelper helper = AppComponents.dialogs;
            getLayoutInflater();
            helper.createIntentFor("Seleccione la Actividad", items, this, addActionListener);
        }
    }

    /**
     * Passes the same type filter and task flag, so the calendar can use the same types as this
     * list.
     */
    public void openCalendar() {
        logEvent("show_calendar", null);
        Intent calIntent = new Intent(this, frmCalendar.class);
        calIntent.putExtras(getIntent().getExtras());
        calIntent.putExtra("idModuloPadre", Section.Actividades.getCode());
        calIntent.putExtra("tipoact", tipoFiltro);
        calIntent.putExtra("isUseTarea", hasTareas);
        startActivityForResult(calIntent, 315);
    }

    // Builds the quoted list of activity types for the day query; tasks are loaded separately
    public String buildTipoFilter() {
        // With no modules loaded, the filter stays as it is, an empty string after construction.
        if (activityTypes == null) {
            return tipoFiltro;
        }
        boolean hasType = false;
        // Example: for the types [Visitas, Tareas, Llamadas], i=0 gives "'cit',", i=1 only sets
        // hasTareas, and i=2 gives "'cit','call'". For [Visitas, Tareas], i=0 leaves "'cit',",
        // which the trailing-comma check turns into "'cit'".
        for (int i = 0; i < activityTypes.size(); i++) {
            switch (Section.fromCode(activityTypes.get(i).getModuleId())) {
                case Visitas:
                    tipoFiltro = tipoFiltro + "'cit'";
                    hasType = true;
                    break;
                case Llamadas:
                    tipoFiltro = tipoFiltro + "'call'";
                    hasType = true;
                    break;
                case Tareas:
                    hasType = false;
                    hasTareas = true;
                    break;
                case Correo:
                    tipoFiltro = tipoFiltro + "'mail'";
                    hasType = true;
                    break;
                default:
                    hasType = false;
                    break;
            }
            // Types are separated by commas; one left after the last listed type is dropped below.
            if (i < activityTypes.size() - 1 && hasType) {
                tipoFiltro = tipoFiltro + ",";
            }
        }
        if (tipoFiltro.endsWith(",")) tipoFiltro = tipoFiltro.substring(0, tipoFiltro.length() - 1);
        return tipoFiltro;
    }

    /**
     * Fills the three header labels from fields of the given date, each formatted through
     * padTwoDigits.
     */
    private void updateDateLabels(Calendar dateToShow) {
        dayText.setText(AppComponents.dialogs.padTwoDigits(dateToShow.get(5)));
        monthText.setText(AppComponents.dialogs.padTwoDigits(dateToShow.get(2) + 1));
        yearText.setText(AppComponents.dialogs.padTwoDigits(dateToShow.get(1)));
    }

    private void logEvent(String event, Bundle params) {
        // A passed bundle is changed in place: "module_id" is added to the caller's object.
        if (params == null) {
            extraBundle = new Bundle();
        } else {
            extraBundle = params;
        }
        extraBundle.putString("module_id", "activities");
        analyticsLogger.logEvent(getApplicationContext(), event, extraBundle);
    }

    @SuppressLint("StaticFieldLeak")
    private class ActividadesLoadTask extends AsyncTask<Void, Void, Integer> {
        ActividadesLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            // Hidden during a load and shown again at the end of onPostExecute.
            calendarButton.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return 1;
        }

        @Override
        protected void onPostExecute(Integer i) {
            appPedidos.currentMethod = "frmListaActividades.inicia.onPostExecute(Integer i)";
            actividades = app.getAgendaDao().listActivitiesForDay(userId, selectedDate, tipoFiltro);
            // Tasks are appended after the other activities; when those are null or empty, the
            // task list itself becomes the list.
            if (hasTareas) {
                ArrayList<ReportRecord> tareas = app.getTaskRepository().getTasksForDay(userId, selectedDate);
                if (actividades != null) {
                    if (actividades.size() > 0) {
                        for (int j = 0; j < tareas.size(); j++) {
                            actividades.add(tareas.get(j));
                        }
                    } else {
                        actividades = tareas;
                    }
                } else {
                    actividades = tareas;
                }
            }
            // A new adapter on each load shows the new list, and any search text no longer applies
            // to it.
            adapter = new ActivityListAdapter(frmListaActividades.this, actividades, ListType.ListaDeActividades);
            actividadesList.setAdapter(adapter);
            actividadesList.setLayoutManager(new LinearLayoutManager(frmListaActividades.this));
            adapter.setListener(item -> {
                appPedidos.currentMethod = "frmListaActividades.rvActividades.setOnItemClickListener.onItemClick(AdapterView<?> a, View v, int position, long id)";
                ReportRecord selectedActivity = (ReportRecord) item;
                Intent intent = new Intent(frmListaActividades.this, frmActividad.class);
                Bundle eventParams = new Bundle();
                eventParams.putString("selected_item", String.valueOf(selectedActivity.getRowCount()));
                eventParams.putString("sub_module_id", selectedActivity.getCode());
                // eventParams is logged first and then reused as the intent extras, so the opened
                // screen also gets "module_id", "selected_item" and "sub_module_id".
                logEvent("select_item_list", eventParams);
                // Tasks are opened by "_id" alone; other types also pass their IdMovil, which the
                // record keeps in getNote.
                if (!selectedActivity.getCode().trim().equals("task")) {
                    eventParams.putString("IdMovil", selectedActivity.getNote().trim());
                }
                eventParams.putInt("idu", userId);
                eventParams.putString("tipo", selectedActivity.getCode().trim());
                eventParams.putInt("_id", selectedActivity.getRowCount());
                // The record's getPageSize supplies the state that frmActividad receives as "est".
                eventParams.putInt("est", selectedActivity.getPageSize());
                eventParams.putInt("ide", entityId);
                // The trimmed tipo code picks the detail screen id and the module name; an unknown
                // code leaves both unset.
                switch (selectedActivity.getCode().trim()) {
                    case "cit":
                        eventParams.putInt("subModulo", ScreenId.FrmActividadCitasDetalle.getCode());
                        eventParams.putString("nombreModulo", app.getOrderDatabase().getModuleName(Section.Visitas.getCode()));
                        break;
                    case "call":
                        eventParams.putInt("subModulo", ScreenId.FrmActividadLlamadasDetalle.getCode());
                        eventParams.putString("nombreModulo", app.getOrderDatabase().getModuleName(Section.Llamadas.getCode()));
                        break;
                    case "task":
                        eventParams.putInt("subModulo", ScreenId.FrmActividadTareasDetalle.getCode());
                        eventParams.putString("nombreModulo", app.getOrderDatabase().getModuleName(Section.Tareas.getCode()));
                        break;
                    case "mail":
                        eventParams.putInt("subModulo", ScreenId.FrmActividadCorreoDetalle.getCode());
                        eventParams.putString("nombreModulo", app.getOrderDatabase().getModuleName(Section.Correo.getCode()));
                        break;
                }
                eventParams.putInt("idModulo", Section.Actividades.getCode());
                intent.putExtras(eventParams);
                startActivity(intent);
            });
            calendarButton.setVisibility(View.VISIBLE);
            // The empty-state view covers both a null list and an empty one.
            if (actividades == null) {
                noDataLayout.setVisibility(View.VISIBLE);
            } else if (actividades.size() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
            } else {
                noDataLayout.setVisibility(View.GONE);
            }
        }
    }
}
