/*
 * A dashboard fragment that lets the user pick a module, group and goal through three spinners and
 * a date range, then loads monitoring data for that selection and plots it on two chart pages
 * shown in a ViewPager with dot indicators. onCreateView builds the views, fills the module and
 * group spinners and sets both dates to today. Choosing a group or module fetches that pair's
 * goals, and applyGoal copies the chosen goal's target, minimum, period and dates into fields.
 * LoadDataTask runs on resume, on goal choice and after a date pick; it reads those fields and
 * hands its totals to refreshCharts. The dots and pager state are shared with DotClickListener
 * through package-visible fields.
 */
package com.quavebex.corp.msc15.kpidashboard.fragment;

import timber.log.Timber;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ComparisonOperator;
import com.quavebex.corp.msc15.actions.Periodicity;
import com.quavebex.corp.msc15.kpidashboard.series.SeriesRenderer;
import com.quavebex.corp.msc15.master.adapters.TabsPagerAdapter;
import com.quavebex.corp.msc15.monitoreo.fragment.MonitoreoFragment;
import com.quavebex.corp.msc15.monitoreo.model.MonitoreoData;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuDashboardFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Database rows where column 0 is a numeric id and column 1 is the label shown in the spinner;
     * goalRows also carries target, minimum, period type, start and end date in columns 2 to 6.
     */
    String[][] moduloRows;
    String[][] groupRows;
    String[][] goalRows;
    /**
     * Package-visible so DotClickListener can swap the dot images; its length is dotCount, one
     * entry per pager page.
     */
    ImageView[] dots;
    appPedidos app;
    private View rootView;
    TabsPagerAdapter pagerAdapter;
    ViewPager viewPager;

    SeriesRenderer firstChart;
    SeriesRenderer secondChart;
    private String tag;
    TextView startDateView;
    TextView endDateView;
    TextView goalTitleView;
    TextView dateRangeView;
    TextView groupView;
    /**
     * Either {goalTarget, summed real index} from the last load or null when no data or no goals
     * exist; both charts receive it as is.
     */
    float[] chartValues;

    ArrayList<MonitoreoData> monitoringItems;
    int moduloId;
    int userLevel;
    int groupId = 0;
    double goalTarget = 0.0;
    double goalMinimum = 0.0;
    int periodType;
    double realTotal = 0.0;
    double plannedTotal = 0.0;
    AppCompatSpinner goalSpinner;
    AppCompatSpinner moduloSpinner;
    AppCompatSpinner groupSpinner;
    private LinearLayout startDateLayout;
    private LinearLayout endDateLayout;
    AppCompatImageView expandToggle;
    AppCompatImageView dismissToggle;
    AppCompatImageView companyLogo;
    private LinearLayout configLayout;
    private RelativeLayout goalSummaryLayout;
    private LinearLayout dotsLayout;
    int dotCount;
    /**
     * Held as yyyy-MM-dd strings, the form the date parsing below slices by fixed positions.
     */
    private String startDate;
    private String endDate;
    private String todayDate;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = MenuDashboardFragment.class.getSimpleName();
        appPedidos.currentMethod = tag + ".onCreateView";

        rootView = layoutInflater.inflate(R.layout.frm_fragment_menu_dashboard, container, false);

        LinearLayout btnMonitoreoUbicacion = rootView.findViewById(R.id.btnMonitoreoUbicacion);
        btnMonitoreoUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppComponents.dialogs.replaceFragment(new MonitoreoFragment(), false, (AppCompatActivity) getActivity());
            }
        });

        goalTitleView = rootView.findViewById(R.id.tvTituloMeta);
        dateRangeView = rootView.findViewById(R.id.tvRangoFecha);
        groupView = rootView.findViewById(R.id.tvGrupo);
        moduloSpinner = rootView.findViewById(R.id.spnModulo);
        groupSpinner = rootView.findViewById(R.id.spnGrupo);
        goalSpinner = rootView.findViewById(R.id.spnMeta);
        startDateLayout = rootView.findViewById(R.id.flFecIni);
        endDateLayout = rootView.findViewById(R.id.flFecFin);
        startDateView = rootView.findViewById(R.id.txtFecIni);
        endDateView = rootView.findViewById(R.id.txtFecFin);
        configLayout = rootView.findViewById(R.id.layoutConfig);
        goalSummaryLayout = rootView.findViewById(R.id.layoutResumenMeta);
        expandToggle = rootView.findViewById(R.id.btn_expand_toggle);
        dismissToggle = rootView.findViewById(R.id.btn_dismis_toggle);
        companyLogo = rootView.findViewById(R.id.logoEmpresa);
        viewPager = rootView.findViewById(R.id.viewpager);
        dotsLayout = rootView.findViewById(R.id.viewPagerCountDots);

        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());

        // A view made again (back from the monitoring) gets the pages the child manager kept.
        PieChartFragment pieChartFragment = firstChart != null ? (PieChartFragment) firstChart : new PieChartFragment();
        if (firstChart == null) pieChartFragment.setArguments(getArguments()); // the session's currency ("mnd") for the amounts
        BarChartFragment barChartFragment = secondChart != null ? (BarChartFragment) secondChart : new BarChartFragment();

        firstChart = pieChartFragment;
        secondChart = barChartFragment;

        pagerAdapter.addFragment(pieChartFragment, "");
        pagerAdapter.addFragment(barChartFragment, "");
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Two pages are added just above, so dotCount is 2 and dots[0] below always exists.
        dotCount = pagerAdapter.getCount();
        dots = new ImageView[dotCount];

        for (int position = 0; position < dotCount; position++) {
            dots[position] = new ImageView(getActivity());
            dots[position].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(8, 0, 8, 0);
            dotsLayout.addView(dots[position], params);
            // Each dot gets its own listener bound to its index, so a tap selects that page.
            dots[position].setOnClickListener(new DotClickListener(this, position));
        }

        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        app = (appPedidos) getContext().getApplicationContext();
        // Loading the user repository comes before reading its groups a few lines down.
        app.getUserRepository().load();
        AppComponents.dialogs.loadCompanyLogo(getContext(), app.getParameterStore().getLogo(), companyLogo);
        moduloRows = app.getOrderDatabase().getModules();
        groupRows = app.getUserRepository().getGroups();
        fillSpinner(moduloRows, moduloSpinner);
        fillSpinner(groupRows, groupSpinner);
        // Listeners are attached after the spinners are filled, and the goal spinner is only
        // filled later when a group or module is chosen.
        moduloSpinner.setOnItemSelectedListener(this);

        groupSpinner.setOnItemSelectedListener(this);
        goalSpinner.setOnItemSelectedListener(this);

        todayDate = AppComponents.dates.getCurrentDate();

        // The end date is set first while startDate is still null; setDateText reaches
        // updateDateRange through setDateLabel, which is why updateDateRange treats null as today.
        endDate = setDateText(todayDate, endDateView);
        startDate = setDateText(todayDate, startDateView);
        updateDateRange();

        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        expandToggle.setOnClickListener(this);
        dismissToggle.setOnClickListener(this);
        return rootView;
    }

    /**
     * Builds the summary text from the year, month and day parts, with an unset date (null or "0")
     * shown as today. For example, a start whose parts are {year, 3, 5} begins with "5 de "
     * followed by the month name for 3.
     */
    private void updateDateRange() {
        int[] startParts = parseDate((startDate == null || startDate.equals("0")) ? todayDate : startDate);
        int[] endParts = parseDate((endDate == null || endDate.equals("0")) ? todayDate : endDate);
        dateRangeView.setText(startParts[2] + " de " + AppComponents.dates.getMonthName(startParts[1]) + " del " + startParts[0] + " al "
                + endParts[2] + " de " + AppComponents.dates.getMonthName(endParts[1]) + " del " + endParts[0]);
    }

    /**
     * Shows column 1 of each row; null rows clear the adapter, and an empty array gives an empty
     * list.
     */
    private void fillSpinner(String[][] rows, AppCompatSpinner spinner) {
        if (rows != null) {
            List<String> items = new ArrayList<>();
            for (String[] row : rows) {
                items.add(row[1]);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        } else {
            spinner.setAdapter(null);
        }
    }

    /**
     * Applies one goal row: column 1 becomes the title, 2 and 3 the target and minimum, 4 the
     * period code, and 5 and 6 the dates. A "0" date keeps today without changing the label, so
     * the all-zero row resets the summary. When there are no goals, chartValues is cleared and the
     * charts are redrawn at once, since no load follows.
     */
    private void applyGoal(String[] goal) {
        int metaId = Integer.parseInt(goal[0]);
        goalTitleView.setText(goal[1]);
        goalTarget = Double.parseDouble(goal[2]);
        goalMinimum = Double.parseDouble(goal[3]);
        periodType = Integer.parseInt(goal[4]);
        startDate = setDateText(goal[5], startDateView);
        endDate = setDateText(goal[6], endDateView);
        updateDateRange();
        if (goalRows == null) {
            chartValues = null;
            refreshCharts();
        }
    }

    /**
     * Loads monitoringItems, the totals and chartValues off the UI thread and stores them on the
     * UI thread in onPostExecute, where refreshCharts then reads them.
     */
    private class LoadDataTask extends AsyncTask {
        private LoadDataTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The background load runs only when the code in userLevel maps to the first
            // ComparisonOperator constant; otherwise it returns null and onPostExecute keeps the
            // previous data.
            Void[] voidArray = (Void[]) params;
            if (ComparisonOperator.fromCode(userLevel).ordinal() == 0) {
                // Reads moduloId, groupId, periodType and both dates as they stand when the task
                // runs, so a change made afterwards needs a new task.
                ArrayList<MonitoreoData> items = app.getOrderDatabase().getMonitoringForUsers(moduloId, Periodicity.fromCode(periodType), app.getUserRepository().getUserIdsForGroup(groupId), startDate, endDate);
                double planned = 0.0;
                double real = 0.0;
                float[] values;
                // Sums each item's index into real and its weight into planned. For example, a
                // target of 100 and two items with index 30 and 50 give values {100, 80}.
                if (items != null) {
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                        MonitoreoData item = (MonitoreoData) it.next();
                        real += (double) item.getIndex();
                        planned += (double) item.getWeight();
                    }
                    values = new float[]{(float) goalTarget, (float) real};
                } else {
                    values = null;
                }
                // The doubles are boxed to Double here and unboxed by the casts in onPostExecute;
                // the order of the four entries must match those casts.
                return new Object[]{items, real, planned, values};
            }
            return null;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null result leaves the stored items, totals and chart values untouched, yet the
            // charts are still redrawn with them.
            if (result != null) {
                Object[] loaded = (Object[]) result;
                monitoringItems = (ArrayList<MonitoreoData>) loaded[0];
                realTotal = (Double) loaded[1];
                plannedTotal = (Double) loaded[2];
                chartValues = (float[]) loaded[3];
            }
            refreshCharts();
        }
    }

    /**
     * Both renderers get the same items, values, target, minimum and planned total; the real total
     * reaches them only inside chartValues.
     */
    private void refreshCharts() {
        firstChart.plot(monitoringItems, chartValues, goalTarget, goalMinimum, plannedTotal);
        secondChart.plot(monitoringItems, chartValues, goalTarget, goalMinimum, plannedTotal);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including a return from the monitoring screen, so the charts
        // reflect the current fields.
        new LoadDataTask().execute(new Void[0]);
    }

    @Override
    public void onClick(View view) {
        // dateType 1 edits the start date and 2 edits the end date; the two toggles swap which of
        // the configuration and the goal summary is visible.
        switch (view.getId()) {
            case R.id.flFecFin: {
                showDatePicker(endDate, 2);
                break;
            }
            case R.id.flFecIni: {
                showDatePicker(startDate, 1);
                break;
            }
            case R.id.btn_expand_toggle: {
                configLayout.setVisibility(View.VISIBLE);
                goalSummaryLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_dismis_toggle: {
                configLayout.setVisibility(View.GONE);
                goalSummaryLayout.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long itemId) {
        switch (spinner.getId()) {
            case R.id.spnGrupo: {
                groupId = Integer.parseInt(groupRows[position][0]);
                groupView.setText(groupRows[position][1]);
                goalRows = app.getOrderDatabase().getGoals(groupId, moduloId);
                fillSpinner(goalRows, goalSpinner);
                // Without goals, an all-zero row resets the summary
                applyGoal(goalRows != null ? goalRows[0] : new String[]{"0", "0", "0", "0", "0", "0", "0"});
                break;
            }
            case R.id.spnModulo: {
                moduloId = Integer.parseInt(moduloRows[position][0]);
                // Changing module resets the group spinner to its first entry, but goals are
                // fetched with the groupId already stored.
                if (groupRows != null) {
                    groupSpinner.setSelection(0);
                    goalRows = app.getOrderDatabase().getGoals(groupId, moduloId);
                    fillSpinner(goalRows, goalSpinner);
                    applyGoal(goalRows != null ? goalRows[0] : new String[]{"0", "0", "0", "0", "0", "0", "0"});
                }
                break;
            }
            case R.id.spnMeta: {
                // position indexes goalRows directly, which holds because the goal spinner is
                // filled from the same rows.
                applyGoal(goalRows[position]);
                new LoadDataTask().execute(new Void[0]);
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Opens the shared date dialog, presets it from a yyyy-MM-dd string unless that string is
     * empty, and on OK stores the picked date into startDate or endDate depending on dateType.
     */
    private void showDatePicker(String dateString, int dateType) {
        appPedidos.currentMethod = "MenuDashboardFragment.fechaDialog(String fecha)";
        AlertDialog dialog = AppComponents.dialogs.showDatePickerDialog(getActivity(), "Seleccione la Fecha");
        DatePicker datePicker = dialog.findViewById(R.id.dpFecha);

        if (!dateString.equals("")) {
            // DatePicker months run from 0, hence the minus one; the month text "03" becomes 2.
            datePicker.updateDate(Integer.parseInt(dateString.substring(0, 4)),
                    Integer.parseInt(dateString.substring(5, 7)) - 1,
                    Integer.parseInt(dateString.substring(8, 10)));
        }

        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setBackgroundColor(AppComponents.dialogs.getAppColor(getContext()));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    datePicker.requestFocus();
                    // Adds the month offset back and pads, so picker month 2 with day 7 becomes
                    // "-03-07" after the year.
                    String selectedDate = String.valueOf(datePicker.getYear() + "-" + AppComponents.dialogs.padTwoDigits(datePicker.getMonth() + 1) + "-" + AppComponents.dialogs.padTwoDigits(datePicker.getDayOfMonth()));

                    // When compareDates with mode 1 is true for the picked date against now, a
                    // validation message is shown and neither date changes.
                    if (AppComponents.dates.compareDates(AppComponents.dialogs.parseDate(selectedDate), AppComponents.dates.getNow(), 1)) {
                        AppComponents.dialogs.showMsgbox(getContext().getString(R.string.validacion_fecha_menor_reporte), getActivity());
                    } else {
                        if (dateType == 1) {
                            startDate = selectedDate;
                            setDateLabel((datePicker.getMonth() + 1), datePicker.getDayOfMonth(), datePicker.getYear(), startDateView);
                            new LoadDataTask().execute(new Void[0]);
                        } else if (dateType == 2) {
                            endDate = selectedDate;
                            setDateLabel((datePicker.getMonth() + 1), datePicker.getDayOfMonth(), datePicker.getYear(), endDateView);
                            new LoadDataTask().execute(new Void[0]);
                        }
                    }
                    // The dialog closes after either outcome; if anything above throws, the error
                    // is logged and the dialog stays open.
                    dialog.dismiss();
                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
        });
    }

    /**
     * Returns the date normalized to yyyy-MM-dd and writes its label; the "0" case returns today
     * but leaves the label as it was. Strings shorter than ten characters or with non-digits in
     * those positions throw.
     */
    private String setDateText(String dateString, TextView view) {
        // "0" means no date set; fall back to today
        if (dateString.equals("0")) {
            return todayDate;
        }

        int year = Integer.parseInt(dateString.substring(0, 4));
        int month = Integer.parseInt(dateString.substring(5, 7));
        int day = Integer.parseInt(dateString.substring(8, 10));
        setDateLabel(month, day, year, view);
        return String.valueOf(year + "-" + AppComponents.dialogs.padTwoDigits(month) + "-" + AppComponents.dialogs.padTwoDigits(day));
    }

    /**
     * The label shows the day without padding; every label change also refreshes the range
     * summary.
     */
    private void setDateLabel(int month, int day, int year, TextView view) {
        view.setText(AppComponents.dates.getMonthName(month) + " " + day + ", " + year);
        updateDateRange();
    }

    /**
     * Returns {year, month, day} from fixed positions, month 1 to 12 as written in the string.
     */
    private int[] parseDate(String dateString) {
        return new int[]{
                Integer.parseInt(dateString.substring(0, 4)),
                Integer.parseInt(dateString.substring(5, 7)),
                Integer.parseInt(dateString.substring(8, 10))
        };
    }

    @Override
    public void onPageSelected(int position) {
        for (int index = 0; index < dotCount; index++) {
            if (index != position) {
                dots[index].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            }
        }
        dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
