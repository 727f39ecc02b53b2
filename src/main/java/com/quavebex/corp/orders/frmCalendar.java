/*
 * Shows a month grid and returns the tapped day to its caller as a "yyyy-MM-dd" string in the
 * result intent. A single Calendar is the shared state. It starts at today, the previous and next
 * buttons move it by one month, and refreshCalendar redraws from it. calendarUpdater, posted to a
 * Handler, collects the days of that month that have agenda activities, plus days with tasks when
 * "isUseTarea" is set, and hands them to the adapter for marking. Pause and resume each record a
 * usage entry for the parent module.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.AnalyticsLogger;
import com.quavebex.util.CalendarAdapter;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import app.db.AgendaDao;
import app.db.TaskRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class frmCalendar extends Activity {
    /**
     * The displayed month; the title, the event query and the returned year and month all read it.
     */
    public Calendar calendar;
    public Handler handler;
    public CalendarAdapter calendarAdapter;
    /**
     * Day numbers as strings, rebuilt on each updater run; a day with both an activity and a task
     * appears twice.
     */
    public ArrayList<String> eventDays;
    appPedidos app;
   
    int parentModuleId;
    int userId;
    private AnalyticsLogger tracker;
    Bundle params;
    String actType = "";
    boolean useTask = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        appPedidos.currentMethod = "frmCalendar.onCreate(Bundle savedInstanceState)"; //FORM && METODO

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar);

        calendar = Calendar.getInstance();
        // Called directly to set the calendar to today, so it must come after
        // Calendar.getInstance.
        onNewIntent(this.getIntent());

        AppComponents.dialogs.applyTheme(this);
        tracker = new AnalyticsLogger();
        
        app = (appPedidos) getApplicationContext();
        parentModuleId = getIntent().getExtras().getInt("idModuloPadre");
        userId = getIntent().getExtras().getInt("idu");
        actType = getIntent().getExtras().getString("tipoact");
        useTask = getIntent().getExtras().getBoolean("isUseTarea");
        eventDays = new ArrayList<String>();
        calendarAdapter = new CalendarAdapter(this, calendar);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(calendarAdapter);

        handler = new Handler();
        // Runs the updater on the main thread after onCreate returns, once the adapter is
        // attached.
        handler.post(calendarUpdater); // mark days that have events

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(android.text.format.DateFormat.format("MMMM yyyy", calendar).toString().toUpperCase(Locale.getDefault()));

        FrameLayout previous = (FrameLayout) findViewById(R.id.previous);
        previous.setOnClickListener(v -> {

            trackAction("select_last_month");
            
            // In January this jumps to December 1 of the previous year, for example month 0 of
            // year Y becomes month 11 of year Y-1. Otherwise it steps back one month.
            if (calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)) {
                calendar.set((calendar.get(Calendar.YEAR) - 1), calendar.getActualMaximum(Calendar.MONTH), 1);
            } else {
                calendar.add(Calendar.MONTH, -1);
            }

            refreshCalendar();
        });

        FrameLayout next = (FrameLayout) findViewById(R.id.next);
        next.setOnClickListener(v -> {
            trackAction("select_next_month");

            // In December this jumps to January 1 of the next year; otherwise it steps forward one
            // month.
            if (calendar.get(Calendar.MONTH) == calendar.getActualMaximum(Calendar.MONTH)) {
                calendar.set((calendar.get(Calendar.YEAR) + 1), calendar.getActualMinimum(Calendar.MONTH), 1);
            } else {
                calendar.add(Calendar.MONTH, 1);
            }

            refreshCalendar();
        });
        
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            trackAction("change_calendar_date");
            
            TextView date = (TextView) view.findViewById(R.id.date);

            // Blank cells carry empty text and are ignored, so only real days return a result.
            if (date instanceof TextView && !date.getText().equals("")) {
                Intent intent = new Intent();
                String day = date.getText().toString();
                
                // A day "7" becomes "07", so the result always has a two-digit day.
                if (day.length() == 1) {
                    day = "0" + day;
                }
                
                // return chosen date as string format
                intent.putExtra("date", android.text.format.DateFormat.format("yyyy-MM", calendar) + "-" + day);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {

        appPedidos.currentMethod = "frmCalendar.onNewIntent(Intent intent)";

        // The formatted date is split on "-" and read as year, month and day; the month is reduced
        // by 1 for Calendar's zero-based months.
        String[] date = AppComponents.dates.formatDateOnly(new java.util.Date()).split("-");

        calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
    }

    public Runnable calendarUpdater = new Runnable() {

        @Override
        public void run() {

            appPedidos.currentMethod = "frmCalendar.calendarUpdater.run()";

            eventDays.clear();

            AgendaDao agendaDao = app.getAgendaDao();
            // Days of the calendar's current month with activities of type actType for this user;
            // a null result adds nothing.
            int[] agendaActivityDays = agendaDao.getActivityDaysOfMonth(calendar, userId, actType);
            
            if(agendaActivityDays != null) {
                for(int i=0;i < agendaActivityDays.length;i++){
                    eventDays.add(Integer.toString(agendaActivityDays[i]));
                }
            }

            // Task days are added only when the caller passed "isUseTarea" as true.
            if(useTask) {
                TaskRepository taskRepository = app.getTaskRepository();
                int[] taskActivitityDays = taskRepository.getDaysWithTasks(calendar, userId);
                
                if(taskActivitityDays != null) {
                    for(int i=0;i < taskActivitityDays.length;i++){
                        eventDays.add(Integer.toString(taskActivitityDays[i]));
                    }
                }
            }

            // The adapter gets the whole list and is then told to redraw.
            calendarAdapter.setItems(eventDays);
            calendarAdapter.notifyDataSetChanged();
        }
    };
    
    @Override
    protected void onPause() {
	    super.onPause();
		Section modulo = Section.fromCode(parentModuleId);
		ScreenId pantalla = ScreenId.BuscarPorFecha;
		ActivityAction accion = ActivityAction.Entrar_mostrar;
		LifecycleEvent evento = LifecycleEvent.onPause;
		modulo.getCode();
		pantalla.getCode();
		// Pause and resume send the same module, screen and action; only the lifecycle event
		// differs.
		MscUtils.recordAppUse(getApplicationContext(), modulo.getCode(), pantalla.getCode(), accion, evento);
    }
    
    @Override
    protected void onResume() {
	    super.onResume();
		Section modulo = Section.fromCode(parentModuleId);
		ScreenId pantalla = ScreenId.BuscarPorFecha;
		ActivityAction accion = ActivityAction.Entrar_mostrar;
		LifecycleEvent evento = LifecycleEvent.onResume;
		modulo.getCode();
		pantalla.getCode();
		MscUtils.recordAppUse(getApplicationContext(), modulo.getCode(), pantalla.getCode(), accion, evento);
    }

    /**
     * The adapter rebuilds its days for the new month and redraws, then the updater is posted
     * again to mark event days and the title is updated.
     */
    public void refreshCalendar() {

        appPedidos.currentMethod = "frmCalendar.refreshCalendar()";

        TextView title  = (TextView) findViewById(R.id.title);
        calendarAdapter.refreshDays();
        calendarAdapter.notifyDataSetChanged();
        handler.post(calendarUpdater); // mark days that have events
        title.setText(android.text.format.DateFormat.format("MMMM yyyy", calendar).toString().toUpperCase(Locale.getDefault()));
    }
    
    private void trackAction(String action){

        // A fresh Bundle for each event, always carrying module_id "activities".
        params = new Bundle();
        params.putString("module_id", "activities");

        tracker.logEvent(getApplicationContext(), action, params);
    }
}
