/*
 * Shows progress toward a goal as a two-slice donut, pending versus achieved percentage, plus four
 * text fields for the goal, the achieved count and two money amounts. onViewCreated binds the
 * views and reads the currency prefix from the "mnd" argument. plot either resets everything to
 * zero when values is null, or fills the texts and builds the pie. values[0] is used as the goal
 * total and values[1] as the achieved amount, so values needs at least two elements.
 */
package com.quavebex.corp.msc15.kpidashboard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.kpidashboard.series.SeriesRenderer;

import java.math.BigDecimal;
import java.util.ArrayList;

import corp.msc.pro.R;

public class PieChartFragment extends Fragment
		implements SeriesRenderer {

	private PieChart chart;
	
	private TextView amountView;
	private TextView amountActualView;
	private TextView goalView;
    private TextView goalActualView;

    /**
     * Slice colors in entry order: index 0 for the pending slice and index 1 for the achieved
     * slice.
     */
    public final int[] colors = new int[] {
			AppComponents.dialogs.parseColorSafe("#ed5661"),
			AppComponents.dialogs.parseColorSafe("#63bf4c")
	};

	/**
	 * Used only when the fragment has no arguments; if arguments exist, this is replaced by their
	 * "mnd" string.
	 */
	private String currency = "C$ ";
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cumplimiento_meta, container, false);
		
		return view;
	}
	
	@Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
		chart = (PieChart) v.findViewById(R.id.chart1);
		goalView = (TextView) v.findViewById(R.id.tvMeta);
        goalActualView = (TextView) v.findViewById(R.id.tvMetaActual);

        amountView = (TextView) v.findViewById(R.id.tvMonto);
		amountActualView = (TextView) v.findViewById(R.id.tvMontoActual);

        Bundle bundle = getArguments();
        if (bundle != null) {
            currency = bundle.getString("mnd");
        }
    }

	@Override
	public void plot(ArrayList<?> items, float[] values,
			double goalPerUnit, double ganbiasPercent, double posVentas) {

		if (values == null) {
			chart.clear();
			chart.setNoDataText("No hay datos disponibles");

			goalView.setText("0");
            goalActualView.setText("0");

			amountView.setText(currency + "0.00");

			amountActualView.setText(currency + "0.00");

		} else {
			// The int casts truncate toward zero, so 12.9 shows as "12".
			goalView.setText(String.valueOf((int) goalPerUnit));
            goalActualView.setText(String.valueOf((int) values[1]));

            // BigDecimal.valueOf passes the double to formatMoney; ganbiasPercent goes to
            // amountView and posVentas to amountActualView.
            amountView.setText(
                    String.format("%s %s",
                            currency,
                            AppComponents.dialogs.formatMoney(
                                    BigDecimal.valueOf(ganbiasPercent))
                    )
            );

			amountActualView.setText(
                    String.format("%s %s",
                            currency,
                            AppComponents.dialogs.formatMoney(
                                    BigDecimal.valueOf(posVentas))
                    )
            );

			float defaultScalePercent = 100;
			float goalPercent;
			float donePercent;

            // pending share is hidden once the goal is almost reached
            if (values[0] != 0) {
                // Goal 200 with 150 achieved gives 75 done and 25 pending. With 199 achieved, done
                // is 99.5, which is above 99, so pending is 0 and the labels read "0% Pendiente"
                // and "100% Cumplido" because Math.round(99.5) is 100. Done is not capped, so 250
                // achieved gives 125.
                donePercent = (values[1] * defaultScalePercent) / values[0];
                if (donePercent <= 99) {
                    goalPercent = defaultScalePercent - donePercent;
                } else {
                    goalPercent = 0;
                }
            } else {
                // A zero goal avoids the division and leaves both slices at 0.
                donePercent = 0;
                goalPercent = 0;
            }

            chart.setDragDecelerationFrictionCoef(0.95f);
			chart.setDescription("");
			chart.setDrawHoleEnabled(true);
			chart.setTransparentCircleColor(AppComponents.dialogs.parseColorSafe("#FFF"));
			chart.setHoleRadius(75);
			chart.setTransparentCircleRadius(61);
			chart.setDrawCenterText(true);
			chart.setRotationAngle(0);
			chart.setRotationEnabled(true);
			ArrayList<Entry> yValues = new ArrayList<Entry>();
			// The x indexes 0 and 1 pair each entry with the label and color at the same position.
			yValues.add(new Entry((float) goalPercent, 0));
			yValues.add(new Entry((float) donePercent, 1));
			// x-axis
			ArrayList<String> xValues = new ArrayList<String>();
			xValues.add(Math.round(goalPercent) + "% Pendiente");
			xValues.add(Math.round(donePercent) + "% Cumplido");

			PieDataSet dataSet = new PieDataSet(yValues, "");
			dataSet.setSliceSpace(3);
			dataSet.setSelectionShift(5);
			dataSet.setColors(colors);

            PieData data = new PieData(xValues, dataSet);
            // Values and slice text are both hidden, so the percentages appear only in the legend
            // labels, which are centered in the donut.
            data.setDrawValues(false);
			chart.setData(data);

			// Clears any highlight left from an earlier plot before the redraw.
			chart.highlightValues(null);
			chart.invalidate();
			chart.animateY(1500, Easing.EasingOption.EaseInOutQuad);

            chart.setDrawSliceText(false);

			Legend l = chart.getLegend();
			l.setPosition(Legend.LegendPosition.PIECHART_CENTER);
			l.setYOffset(-10f);
			l.setXEntrySpace(5f);
			l.setYEntrySpace(5f);
		}
	}
}
