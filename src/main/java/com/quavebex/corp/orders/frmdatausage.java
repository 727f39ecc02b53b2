/*
 * Shows how much network data each module used between a start and an end date, both as a
 * per-module list with progress bars and as a per-day line chart. The two dates are kept as
 * yyyy-MM-dd strings; tapping either date field opens a picker that stores the new date and calls
 * loadUsage. loadUsage runs LoadUsageTask. Its background step asks the usage repository for the
 * days and module names in range, creates one b2Entries per day and per module, and fills them
 * through accumulateUsage. Its UI-thread step then calls renderDetails and rebuilds the chart.
 * lenghCong holds the length of whichever list was built last, and it bounds both accumulateUsage
 * and renderDetails.
 */
package com.quavebex.corp.orders;

import timber.log.Timber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.quavebex.corp.msc15.helpers.DateUtils;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.util.NetworkUsageTracker;

import corp.msc.pro.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class frmdatausage extends frmMasterPage{

    private ViewGroup detalle ;
    private TextView  consumo, txtInfo;
    private LinearLayout flFecIni, flFecFin;
    private TextView txtFecIni, txtFecFin;
    /**
     * Shared row count: set to the number of days, then to the number of modules, and reset to 0
     * when the repository returns no usage records; 0 makes renderDetails hide the totals.
     */
    private int lenghCong=0;
    private Typeface tf;
    /**
     * One entry per day in range, matched to usage records through their state text; this list
     * feeds the chart.
     */
    private ArrayList<b2Entries> entries2;
    /**
     * One entry per module name, matched to records by tag; feeds the detail list and is sorted
     * and rescaled in place by renderDetails.
     */
    private ArrayList<b2Entries> entries;
    /**
     * Both ends of the range are passed as-is to every usage repository query.
     */
    private String fechainicial;
    private String fechafinal;
    private String currentDate;
    private LineChart grafico ;
    RelativeLayout rlAgregar;
    private List<NetworkUsageTracker> usages;
    private List<String> valorUsage2;
    private List<String> valorUsage;

    /**
     * valorUsoTotal sums the raw usage of the listed rows; totalSumUsada holds that sum divided by
     * 1024 and is the base for each row's percentage.
     */
    double valorUsoTotal = 0, totalSumUsada = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        appPedidos.currentMethod = "frmDataUsage.onCreate(Bundle savedInstanceState)";
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View customActionBarView = inflater.inflate(R.layout.frmdatausage, null);
        contenidoLayout.addView( customActionBarView);
         detalle = (ViewGroup)findViewById(R.id.detalle);
         consumo = (TextView)findViewById(R.id.consumo);
         txtInfo  = (TextView)findViewById(R.id.txtInfo);
        Spinner buscar= (Spinner) findViewById(R.id.spBuscar);


          flFecIni = (LinearLayout) findViewById(R.id.flFecIni);
         flFecFin = (LinearLayout) findViewById(R.id.flFecFin);
          txtFecIni = (TextView) findViewById(R.id.txtFecIni);
         txtFecFin = (TextView) findViewById(R.id.txtFecFin);

        grafico = (LineChart) findViewById(R.id.lineChart1);
        rlAgregar = (RelativeLayout) findViewById(R.id.llAgregar);
        rlAgregar.setVisibility(View.GONE);

        grafico.setDescription("");

        DateUtils date = AppComponents.dates;
        this.currentDate = date.getCurrentDate();
        // The range ends today; applyDate also writes that date into the end label.
        fechafinal = applyDate(currentDate, txtFecFin);
        date = AppComponents.dates;

        // The start date comes from passing the current moment through getDateSevenDaysAgo twice
        // and keeping only the date part.
        currentDate = date.formatDateOnly(date.getDateSevenDaysAgo(date.getDateSevenDaysAgo(date.getNow())));
        fechainicial = applyDate(currentDate, txtFecIni);



        flFecIni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 1 edits the start date and mode 2 the end date; the stored value preloads
                // the picker.
                showDatePicker(fechainicial, 1);
            }
        });

        flFecFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(fechafinal, 2);
            }
        });


        loadUsage();
    }

    public void loadUsage(){
        // A fresh task is built on each call, because an AsyncTask instance can be executed only
        // once.
        LoadUsageTask loadUsageTask = new LoadUsageTask();
        loadUsageTask.execute();

    }

    public void renderDetails(){

        // Rows from an earlier load are removed first, so each call rebuilds the whole list.
        this.detalle.removeAllViews();

        if (lenghCong != 0) {

            // Sorts modules by usage, largest first. Usages are truncated to int for the
            // comparison, so two values inside the same whole number compare as equal.
            Collections.sort(entries, new Comparator() {
                public int compare(Object o1, Object o2) {
                    b2Entries p1 = (b2Entries) o1;
                    b2Entries p2 = (b2Entries) o2;
                    return new Integer((int) p2.y).compareTo(new Integer((int) p1.y));
                }
            });

            consumo.setVisibility(TextView.VISIBLE);
            txtInfo.setVisibility(LinearLayout.VISIBLE);

            valorUsoTotal = 0.0f;
            totalSumUsada = 0.0f;

            for (int i = 0; i < lenghCong; i++) {
                totalSumUsada += entries.get(i).y;
            }

            // Sum converted to MB; for raw usages of 3072 and 1024 this gives 4096 / 1024 = 4.
            totalSumUsada = totalSumUsada / 1024.0f;


            for (int i = 0; i < lenghCong; i++) {

                LayoutInflater inflater = LayoutInflater.from(this);
                View customActionBarView = inflater.inflate(R.layout.detalle_list, null);
                TextView titulo = (TextView) customActionBarView.findViewById(R.id.textViewTitle);
                TextView progreso = (TextView) customActionBarView.findViewById(R.id.txtDetalle1);
                TextView tamano = (TextView) customActionBarView.findViewById(R.id.txtDetalle2);
                ProgressBar p = (ProgressBar) customActionBarView.findViewById(R.id.pbPorcentaje);
                ImageView icon = (ImageView) customActionBarView.findViewById(R.id.iconModulo);

                // the top consumer gets a red progress bar
                if (i == 0) {
                    // Only the first row, which is the largest after sorting, gets its progress
                    // layer tinted red; the other rows keep the drawable from the row layout.
                    LayerDrawable layers = (LayerDrawable) getResources().getDrawable(R.drawable.consumobar);
                    ClipDrawable clip = ((ClipDrawable) layers.findDrawableByLayerId(R.id.progress));
                    clip.setColorFilter(Color.parseColor("#ED1717"), PorterDuff.Mode.SRC);
                    p.setProgressDrawable(layers);
                }
                // The record count is written into the row, but its view stays hidden.
                progreso.setVisibility(TextView.GONE);
                titulo.setTextColor(Color.parseColor("#000000"));
                tamano.setTextColor(Color.parseColor("#000000"));

                titulo.setText(entries.get(i).name);
                progreso.setText(String.valueOf(entries.get(i).progress));
                tamano.setText(AppComponents.dialogs.formatDecimalRounded(entries.get(i).y / 1024.0f) + " MB");
                // The raw value is added to the total before the next line overwrites y with its
                // MB value. renderDetails must therefore run only once per load; a second pass
                // would divide the values again.
                valorUsoTotal += entries.get(i).y;
                entries.get(i).y = entries.get(i).y / 1024.0f;
                // Share of the range total: continuing the example, the rows get 100 * 3 / 4 = 75
                // and 100 * 1 / 4 = 25. If every usage is zero, the division gives NaN, and the
                // int cast turns it into 0.
                p.setProgress((int) (100 * (entries.get(i).y) / totalSumUsada));
                // The icon is looked up from the module description stored in label during
                // accumulation.
                icon.setImageResource(AppComponents.dialogs.getDrawableIdForName(entries.get(i).label, getApplicationContext()));
                icon.setColorFilter(AppComponents.dialogs.parseColorSafe("#AFB2BC"));

                detalle.addView(customActionBarView);

            }

            // With the example values this displays 4 MB, the same figure as totalSumUsada.
            valorUsoTotal = valorUsoTotal / 1024.0f;

            consumo.setText(AppComponents.dialogs.formatDecimalRounded(valorUsoTotal) + " MB");
        } else {
            // With no module rows, or after a load that found no usage records, the total and its
            // caption are hidden.
            consumo.setVisibility(TextView.GONE);
            txtInfo.setVisibility(LinearLayout.GONE);
        }


    }

    /**
     * Adds each usage record for the current range into the list chosen by type. Type 0 matches a
     * record's tag exactly against the module names and fills entries. Type 2 matches records
     * whose state contains a day string and fills entries2. Any other type adds nothing. lenghCong
     * is read as the length of the list being filled, so the caller must size that list and set
     * lenghCong just before calling. A record that matches several rows is added to each of them.
     */
    public void accumulateUsage(int type){
        totalSumUsada = 0.0f;

        appPedidos app = (appPedidos)getApplicationContext();

        usages = app.getUsageRepository().getUsageReport(fechainicial, fechafinal);
        if(usages != null) {
            for (NetworkUsageTracker value : usages) {

                for (int i = 0; i < lenghCong; i++) {

                    if(type == 0) {
                        if (value.tag.equals(valorUsage.get(i).toString())) {
                            // Totals and counts accumulate over all matching records, while name,
                            // data and label take the values of the last matching record.
                            entries.get(i).y += value.total;
                            entries.get(i).progress += value.count;
                            entries.get(i).name = valorUsage.get(i).toString();
                            entries.get(i).data = value.state;
                            entries.get(i).label = value.description;
                        }
                    }else if(type == 2){
                        // The check is contains, not equals, so a state that holds the day string
                        // along with other text still counts toward that day.
                        if (value.state.contains(valorUsage2.get(i).toString())) {
                            entries2.get(i).y += value.total;
                            entries2.get(i).progress+=value.count;
                            entries2.get(i).data = valorUsage2.get(i).toString();
                            entries2.get(i).name = value.tag;
                        }
                    }
                }
            }
        }else{
            // No usage records at all: zero rows, which makes renderDetails hide its totals.
            lenghCong = 0;
            usages = null;
        }


    }

    /**
     * Opens the date dialog for one end of the range; tipo 1 is the start and 2 is the end.
     */
    private void showDatePicker(final String fecha,final int tipo) {
        appPedidos.currentMethod = "frmdatausage.fechaDialog(String fecha)";

        final AlertDialog dialog = AppComponents.dialogs.showDatePickerDialog(this, "Seleccione la Fecha");

        final DatePicker date = (DatePicker) dialog.findViewById(R.id.dpFecha);

        // An empty fecha leaves the picker on its default date. Otherwise characters 0-3, 5-6 and
        // 8-9 give year, month and day, and the month is lowered by one because DatePicker months
        // start at 0.
        if(!fecha.equals("")) {
            date.updateDate(Integer.parseInt(fecha.substring(0, 4)), Integer.parseInt(fecha.substring(5, 7)) - 1, Integer.parseInt(fecha.substring(8, 10)));
        }
        Button salir = (Button)dialog.findViewById(R.id.btnOk);
        salir.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
        salir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    date.requestFocus();
                    // Rebuilds a yyyy-MM-dd string: getMonth is zero-based, so one is added back,
                    // and padTwoDigits supplies the leading zeros.
                    String fechaAux = String.valueOf((date.getYear()) + "-" + AppComponents.dialogs.padTwoDigits(date.getMonth() + 1) + "-" + AppComponents.dialogs.padTwoDigits(date.getDayOfMonth()));

                    // When compareDates(picked, now, 1) returns true, a validation message is
                    // shown and neither date changes; the dialog is dismissed in both cases.
                    if(AppComponents.dates.compareDates(AppComponents.dialogs.parseDate(fechaAux), AppComponents.dates.getNow(),1)){
                        AppComponents.dialogs.showMsgbox(getString(R.string.validacion_fecha_menor_reporte), frmdatausage.this);
                    }else {
                        if (tipo == 1) {
                            fechainicial = fechaAux;
                            setDateText(date.getMonth() + 1, date.getDayOfMonth(), date.getYear(), txtFecIni);

                            // Each accepted change reloads the whole report for the new range.
                            loadUsage();
                        } else if (tipo == 2) {
                            fechafinal = fechaAux;
                            setDateText(date.getMonth() + 1, date.getDayOfMonth(), date.getYear(), txtFecFin);

                            loadUsage();
                        }

                    }
                    dialog.dismiss();

                }catch (Exception e){
                    Timber.e(e);
                }
            }
        });
    }

    /**
     * Reads year, month and day from fixed positions of a string that begins with yyyy-MM-dd,
     * shows them in the label, and returns them joined again with zero-padded month and day.
     */
    private String applyDate(String currentDateTime, TextView textView){


        int anio  = Integer.parseInt(currentDateTime.substring(0,4));
        int mes = Integer.parseInt(currentDateTime.substring(5,7));
        int dia = Integer.parseInt(currentDateTime.substring(8,10));
        setDateText(mes, dia, anio, textView);

        return String.valueOf(anio + "-" + AppComponents.dialogs.padTwoDigits(mes) + "-" + AppComponents.dialogs.padTwoDigits(dia));
    }

    /**
     * Returns null when the first ten characters don't parse as yyyy-MM-dd; callers get no other
     * sign that parsing failed.
     */
    private Date toDate(String fecha){
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date = null;
        try {
            date = format.parse(fecha.substring(0, 10));
        } catch (ParseException e) {

        }
        return date;
    }

    private void setDateText(int month, int day, int year, TextView textView) {

        // The label is the month name, the unpadded day, and the year.
        textView.setText(AppComponents.dates.getMonthName(month) + " " + day + ", " +  year);
    }

    /**
     * Formats chart point values with two decimals, then turns every comma in the output into a
     * period; in a locale whose decimal separator is a comma, 0.5 formats as 0,50 and is returned
     * as 0.50.
     */
    private class UsageValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public UsageValueFormatter() {
            mFormat = new DecimalFormat("#,###,##0.00");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            mFormat.setMaximumFractionDigits(2);
            return mFormat.format(value).replace(',','.');
        }
    }

    /**
     * Loads usage off the UI thread and draws the results back on it, behind a progress dialog.
     */
    private class LoadUsageTask extends AsyncTask<Void,Void,Integer> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            try {
                // Indeterminate, and the user can't cancel it; it is dismissed in the finally
                // block of onPostExecute.
                pDialog = ProgressDialog.show(frmdatausage.this, "", "Cargando...", true, false);
            } catch (Exception var2) {
            }

        }

        protected Integer doInBackground(Void ... var1) {


            appPedidos app = (appPedidos)getApplicationContext();

            // Days come first: lenghCong takes their count, entries2 gets one empty entry per day,
            // and accumulateUsage(2) fills them before lenghCong is reused for the module names.
            valorUsage2 = app.getUsageRepository().getUsageDays(fechainicial, fechafinal);

            if (valorUsage2 != null) {
                lenghCong = valorUsage2.size();
                entries2 = new ArrayList();

                for (int size = 0; size < lenghCong; ++size) {

                    entries2.add(new b2Entries());
                }

                accumulateUsage(2);
            }


            valorUsage = app.getUsageRepository().getModuleNames(fechainicial, fechafinal);

            if (valorUsage != null) {
                // When module names are found, lenghCong becomes their count, which is the value
                // renderDetails then uses.
                lenghCong = valorUsage.size();
                entries = new ArrayList();

                for (int size = 0; size < lenghCong; ++size) {

                    entries.add(new b2Entries());
                }

                accumulateUsage(0);
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer var1) {
            try{


                    // onPostExecute runs on the UI thread, so the list and chart views are updated
                    // here.
                    renderDetails();

                    grafico.clear();
                    grafico.fitScreen();


                    // With no day list ever loaded, the chart shows a placeholder message instead
                    // of a line.
                    if (entries2 == null) {
                        grafico.setNoDataText("No hay datos disponibles");
                    } else {


                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date d1 = toDate(fechainicial);
                        Date d2 = toDate(fechafinal);
                        Date currentDate = d1;

                        // one label per day from the start date up to the end date
                        List<String> arrayAux = new ArrayList<>();
                        arrayAux.add(fechainicial);
                        int acum = 1;
                        // Each step adds acum days to d1 rather than to the previous label, and
                        // the loop stops once a label reaches d2. For an end date three days after
                        // the start, it adds three dates, giving four labels.
                        while (d2.compareTo(currentDate) > 0) {

                            Calendar c = Calendar.getInstance();
                            c.setTime(d1);
                            c.add(Calendar.DAY_OF_YEAR, acum);
                            currentDate = c.getTime();

                            arrayAux.add(sdf.format(currentDate));

                            acum++;
                        }

                        ArrayList<Entry> val1 = new ArrayList<>();
                        for (int i = 0; i < arrayAux.size(); i++) {

                            float aux = 0.0f;
                            // Each day's point is the matching entries2 value divided by 1024, or
                            // 0 when no entry carries that day string; when several match, the
                            // last one wins.
                            for (int y = 0; y < entries2.size(); y++) {
                                if (arrayAux.get(i).toString().equals(entries2.get(y).data)) {
                                    aux = (float) entries2.get(y).y / 1024.0f;
                                }
                            }
                            // BarEntry(value, xIndex) stores the point; the line data set accepts
                            // it because BarEntry is an Entry.
                            val1.add(new BarEntry(aux, i));
                        }

                        ArrayList<String> nameEntryText = new ArrayList<>();

                        for (int i = 0; i < arrayAux.size(); i++) {
                            // X-axis labels are the positions 0, 1, 2 and so on, not the dates.
                            nameEntryText.add(i + "");
                        }


                        // If the chart still holds a data set, it is only notified of a change and
                        // val1 is not applied; otherwise a new filled line set is built from val1.
                        if (grafico.getData() != null &&
                                ((LineData) grafico.getData()).getDataSetCount() > 0) {


                            LineDataSet set1 = (LineDataSet) ((LineData) grafico.getData()).getDataSetByIndex(0);
                            ((LineData) grafico.getData()).notifyDataChanged();
                            grafico.notifyDataSetChanged();

                        } else {
                            // create a data set
                            LineDataSet set1 = new LineDataSet(val1, "");
                            set1.setDrawFilled(true);
                            set1.setDrawCubic(false);
                            set1.setCubicIntensity(0.2f);
                            set1.setValueFormatter(new UsageValueFormatter());
                            set1.setDrawCircles(true);
                            set1.setLineWidth(1.8f);
                            set1.setCircleRadius(4f);
                            set1.setCircleColor(Color.parseColor("#2ca6e4"));
                            set1.setHighLightColor(Color.BLACK);
                            set1.setColor(Color.parseColor("#2ca6e4"));
                            set1.setFillColor(Color.parseColor("#2ca6e4"));
                            set1.setFillAlpha(200);
                            set1.setDrawHorizontalHighlightIndicator(true);
                            set1.setFillFormatter(new FixedFillFormatter(frmdatausage.this));

                            // create a data object with the datasets
                            LineData data = new LineData(nameEntryText, set1);
                            data.setValueTypeface(tf);
                            data.setValueTextSize(9f);
                            // Values are turned off here, but the loop below turns them back on
                            // for every set, so point values are drawn.
                            data.setDrawValues(false);

                            grafico.setData(data);
                        }

                        for (ILineDataSet set : ((LineData) grafico.getData()).getDataSets())
                            ((LineDataSet) set).setDrawValues(true);

                        Legend l = grafico.getLegend();
                        l.setEnabled(false);
                        grafico.animateXY(2000, 2000);


                        grafico.invalidate();

                    }

            }catch (Exception e) {
                Timber.e(e);
            } finally {
                // Runs whether or not drawing failed, closing the dialog opened in onPreExecute.
                pDialog.dismiss();
            }

        }

    }

    /**
     * One row of accumulated usage. y is the summed total, raw until renderDetails scales module
     * entries to MB; progress is the summed record count; name is the module or tag; data is the
     * state or day string; label is the description used for the icon.
     */
    private class b2Entries{
        private double y;
        private String name;
        private int progress;
        private String data;
        private String label;

        public b2Entries() {

        }
    }

}
