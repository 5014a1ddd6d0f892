// Stand-in for achartengine's XYMultipleSeriesRenderer: axis bounds, margins and colours of a chart.
// Settings for labels, grid, legend, axes and interaction are accepted and ignored: this chart draws none.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private int backgroundColor;
    private boolean applyBackgroundColor;
    private double barSpacing;
    private double xAxisMin;
    private double xAxisMax;
    /**
     * Axis bounds start at 0 in this stub, so GraphicalView draws nothing until the y bounds
     * differ; achartengine fits any bound left unset to the data.
     */
    private double yAxisMin;
    private double yAxisMax;
    private int[] margins = { 20, 30, 10, 20 };

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    /**
     * The colour is dropped here, while achartengine paints the margin area with it.
     */
    public void setMarginsColor(int color) {
    }

    public void setAxesColor(int color) {
    }

    public void setGridColor(int color) {
    }

    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setShowGrid(boolean show) {
    }

    public void setShowGridY(boolean show) {
    }

    public void setShowLabels(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void clearYTextLabels() {
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setInScroll(boolean inScroll) {
    }
}
