/*
 * Draws a combined bar and line chart that compares each user's index value with an equal share of
 * a goal. plot splits the goal evenly across the list and stacks two values for each user: the
 * index itself and how far it falls short of the share, as a percentage. A line through the same
 * index values is drawn over the bars. The chart view is bound in onViewCreated, so plot works
 * only after the view exists.
 */
package com.quavebex.corp.msc15.kpidashboard.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.quavebex.corp.msc15.kpidashboard.series.SeriesRenderer;
import com.quavebex.corp.msc15.monitoreo.model.MonitoreoData;

import java.text.DecimalFormat;
import java.util.ArrayList;

import corp.msc.pro.R;

public class BarChartFragment extends Fragment
		implements SeriesRenderer {
	
	/**
	 * Bound in onViewCreated and null before it, so plot must not run earlier.
	 */
	private CombinedChart chart;
    private ArrayList<MonitoreoData> items;
	/**
	 * Holds the goal from the most recent plot call; it is divided across the users each time.
	 */
	private double goal = 0d;

    @Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cumplimiento_meta_usuarios, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		chart = (CombinedChart) view.findViewById(R.id.combineChart1);
	}

	@Override
	public void plot(ArrayList<?> items, float[] values,
                     double goalPerUnit, double ganbiasPercent, double posVentas) {
        // Unchecked cast: every element must be a MonitoreoData, or the getIndex calls below throw
        // ClassCastException. items must also be non-null, since isEmpty is called on it.
        this.items = (ArrayList<MonitoreoData>) items;
		this.goal = goalPerUnit;

		// values is only tested for null; its contents are not used for drawing. An empty item
		// list also shows the no-data state.
		if (values == null || this.items.isEmpty()) {
			// Clearing first drops any earlier data set, so the no-data text is what appears.
			chart.clear();
			chart.setNoDataText("No hay datos disponibles");
		} else {
			chart.setDescription("Cumplimiento por usuarios");
			chart.setBackgroundColor(Color.WHITE);
			chart.setDrawGridBackground(false);
			chart.setDrawBarShadow(false);
			// Bars are drawn first and the line after them, so the line stays visible on top.
			chart.setDrawOrder(new CombinedChart.DrawOrder[] {
                    CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
            });

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setEnabled(false);

			YAxis leftAxis = chart.getAxisLeft();
			leftAxis.setDrawGridLines(false);
			leftAxis.setDrawZeroLine(true);
			leftAxis.setStartAtZero(false);
            leftAxis.setDrawLabels(false);
            leftAxis.setZeroLineWidth(5f);
			leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
			leftAxis.setDrawAxisLine(false);
			leftAxis.setDrawLimitLinesBehindData(false);

			Typeface tf = Typeface.create("sans-serif-light", Typeface.NORMAL);

            XAxis xAxis = chart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setDrawGridLines(false);
			xAxis.setDrawAxisLine(false);
			xAxis.setDrawLimitLinesBehindData(false);

            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setTypeface(tf);


            // The x labels are 1-based positions, "1" to "n", so item i shows as label i+1.
            String[] xVals = new String[this.items.size()];
            for (int i = 0; i < this.items.size(); i++) {
                xVals[i] = String.valueOf(i+1);
            }

            CombinedData data = new CombinedData(xVals);
            BarData bd = new BarData();

            ArrayList<Integer> colors = new ArrayList<>();
            // simple add barData row
            ArrayList<BarEntry> entries = new ArrayList<>();
            float recordVal;
            // The cast binds to goal before the division, so both steps truncate. For example, a
            // goal of 1000.9 over 4 users gives 1000 / 4 = 250.
            int realGoalPerUser = (int)this.goal / this.items.size();
            for (int i = 0; i < this.items.size(); i++) {
                recordVal = this.items.get(i).getIndex();
                // With a share of 250, an index of 300 gives 0, an index of 200 gives 100 -
                // 200*100/250 = 20, and an index of 0 gives 100. When the share is 0, any
                // non-negative index gives 0.
                if (recordVal >= realGoalPerUser) {
                    recordVal = 0;
                } else {
                    if (recordVal != 0) {
                        recordVal = 100 - (recordVal * 100 / realGoalPerUser);
                    } else {
                        recordVal = 100;
                    }
                }

                // A stacked entry at x = i: the first segment is the raw index and the second is
                // the shortfall percentage.
                entries.add(new BarEntry(new float[] {
                        this.items.get(i).getIndex(), recordVal
                }, i));

                if (entries.get(i).getVal() > 0) {
                    colors.add(Color.rgb(106, 195, 83));
                } else {
                    colors.add(Color.rgb(255, 141, 141));
                }
            }
            BarDataSet set = new BarDataSet(entries, "Bar DataSet");
            set.setColor(Color.rgb(0,0,0));
            set.setValueTextColor(Color.rgb(0,0,0));
            set.setValueTextSize(10);
            set.setValueFormatter(new BarValueFormatter());
            // Stacked segments take these colors in stack order: green for the index and red for
            // the shortfall.
            set.setColors(new int[] {
                    Color.rgb(106, 195, 83), Color.rgb(255, 141, 141)
            });
            set.setStackLabels(new String[] {
                    "SubC1", "SubC2"
            });
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            bd.addDataSet(set);

            data.setData(bd);

            LineData lineData = new LineData();
            // simple add lineData row
            ArrayList<Entry> entries2 = new ArrayList<Entry>();
            // The line points reuse each index at the same x, so every point sits at the top of
            // the first bar segment.
            for (int i = 0; i < this.items.size(); i++) {
                entries2.add(new Entry(
                        this.items.get(i).getIndex(), i));
            }

            LineDataSet set2 = new LineDataSet(entries2, "Line DataSet");
            set2.setColor(Color.rgb(242, 197, 1));
            set2.setLineWidth(2.5f);
            set2.setCircleColor(Color.rgb(242, 197, 1));
            set2.setCircleRadius(5f);
            set2.setFillColor(Color.rgb(242, 197, 1));
            set2.setHighLightColor(Color.rgb(242, 197, 1));
            set2.setDrawCubic(true);
            set2.setCircleColorHole(Color.rgb(242, 197, 1));
            set2.setDrawValues(true);
            set2.setValueTextSize(10);
            set2.setValueTextColor(Color.rgb(0,0,0));
            set2.setValueFormatter(new LineValueFormatter());
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            lineData.addDataSet(set2);

            data.setData(lineData);

            // All interaction is off, so the user can't zoom, scale or highlight values.
            chart.setPinchZoom(false);
            chart.setScaleEnabled(false);
            chart.setTouchEnabled(false);
			chart.setData(data);


			 Legend l = chart.getLegend();
			 l.setEnabled(false);

			// Animates both axes over two seconds, and invalidate requests the redraw.
			chart.animateXY(2000, 2000);
			chart.invalidate();
		}
	}

    /**
     * DecimalFormat "######" prints no fraction digits and rounds half-even, so 20.5 shows as "20"
     * and 20.6 as "21". LineValueFormatter formats the same way.
     */
    private class BarValueFormatter implements ValueFormatter {

        private DecimalFormat decimalFormat;

        public BarValueFormatter() {
            decimalFormat = new DecimalFormat("######");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            return decimalFormat.format(value);
        }

    }

    private class LineValueFormatter implements ValueFormatter {

        private DecimalFormat decimalFormat;

        public LineValueFormatter() {
            decimalFormat = new DecimalFormat("######");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            return decimalFormat.format(value);
        }

    }
}
