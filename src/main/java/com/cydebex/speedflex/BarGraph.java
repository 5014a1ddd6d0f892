/*
 * Wraps an AChartEngine bar chart that plots one series of values as successive bars. The
 * background is transparent, axes, labels, grid and legend are hidden, and pan and zoom are off.
 * The constructor builds the series, renderers and chart view through init. updateGraph appends
 * each value at the next x index, raises the y-axis maximum when the value exceeds it, then
 * repaints. updateXAxisMax sets the x range to the scan time, and the y maximum starts at 5 and
 * only grows.
 */
package com.cydebex.speedflex;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BarGraph {
	private GraphicalView mChart;

	private XYMultipleSeriesDataset dataset;

	private XYMultipleSeriesRenderer multiRenderer;

	private XYSeriesRenderer visitsRenderer;

	private XYSeries visitsSeries;

	/**
	 * Next x position; each updateGraph call uses it and then adds one, so bars land at 0, 1, 2
	 * and so on.
	 */
	private int index = 0;

	private double Y_MAX = 5;

	private double X_MAX = 5;

	private Context mcontext;

	/**
	 * Constructor to get applicaton context
	 * @param mContext
	 */
	public BarGraph(Context mContext) {
		mcontext = mContext;
		init();
	}

	/**
	 * Inits all necessary members for drawing chart
	 */
	public View init() {

		visitsSeries = new XYSeries("Unique Visitors");
		dataset = new XYMultipleSeriesDataset();

		dataset.addSeries(visitsSeries);

		visitsRenderer = new XYSeriesRenderer();

		visitsRenderer.setGradientEnabled(true);
		visitsRenderer.setGradientStart(0.00d, Color.rgb(250, 180, 37));
		visitsRenderer.setGradientStop(45d, Color.rgb(255, 90, 7));
		visitsRenderer.setPointStyle(PointStyle.CIRCLE);
		visitsRenderer.setFillPoints(true);

		multiRenderer = new XYMultipleSeriesRenderer();
		multiRenderer.addSeriesRenderer(visitsRenderer);
		multiRenderer.setBackgroundColor(Color.argb(0, 255, 255, 255));
		multiRenderer.setBarSpacing(0.5);
		multiRenderer.setPanEnabled(false, false);
		multiRenderer.setInScroll(false);
		multiRenderer.setYAxisMax(Y_MAX);
		multiRenderer.setShowLegend(false);
		multiRenderer.setYAxisMin(0d);
		multiRenderer.setXAxisMax(X_MAX);
		multiRenderer.setXAxisMin(0d);
		multiRenderer.setShowGrid(false);
		multiRenderer.clearYTextLabels();

		multiRenderer.setMargins(new int[] { 5, 5, 0, 5 });
		multiRenderer.setShowGridY(false);
		multiRenderer.setAxesColor(Color.argb(0, 255, 0, 0));
		multiRenderer.setApplyBackgroundColor(true);
		multiRenderer.setBackgroundColor(Color.argb(0, 255, 255, 255));
		multiRenderer.setMarginsColor(Color.argb(0, 255, 255, 255));
		multiRenderer.setGridColor(Color.argb(0, 255, 0, 0));
		multiRenderer.setZoomEnabled(false, false);
		multiRenderer.setShowLabels(false);
		
		// init returns this view, but the constructor ignores it; each later init call replaces
		// mChart and the series that updateGraph feeds.
		mChart = ChartFactory.getBarChartView(mcontext, dataset, multiRenderer, BarChart.Type.DEFAULT);
		return mChart;

	}

	/**
	 * Adds a new bar to the chart, raising the y axis max if needed
	 * @param mYval Bandwidth consumed
	 */
	public void updateGraph(float mYval) {
		// Example: with Y_MAX at 5, a value of 7.5 lifts the axis maximum to 7.5, and a later 3
		// leaves it at 7.5, so the axis never shrinks.
		if (mYval > Y_MAX) {
			Y_MAX = mYval;
			multiRenderer.setYAxisMax(Y_MAX);
		}

		visitsSeries.add(index++, mYval);

		repaint();
	}

	/**
	 * Updates x axis max based on scan time
	 * @param scanTime
	 */
	public void updateXAxisMax(int scanTime) {

		// Unlike updateGraph this does not repaint, so the new range shows on the next repaint.
		X_MAX = scanTime;
		multiRenderer.setXAxisMax(X_MAX);
	}

	/**
	 * Repaints chart
	 */
	public void repaint() {
		if (mChart != null) {
			mChart.repaint();
		}
	}

}
