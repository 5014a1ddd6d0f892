// Stand-in for achartengine's XYSeriesRenderer: how one series is painted. With the gradient on,
// bars shade from the start colour at the start value to the stop colour at the stop value.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

    private boolean gradientEnabled;
    private double gradientStartValue;
    private int gradientStartColor = Color.BLUE;
    private double gradientStopValue;
    private int gradientStopColor = Color.BLUE;

    public void setGradientEnabled(boolean enabled) {
        gradientEnabled = enabled;
    }

    public boolean isGradientEnabled() {
        return gradientEnabled;
    }

    public void setGradientStart(double value, int color) {
        gradientStartValue = value;
        gradientStartColor = color;
    }

    public void setGradientStop(double value, int color) {
        gradientStopValue = value;
        gradientStopColor = color;
    }

    public double getGradientStartValue() {
        return gradientStartValue;
    }

    public int getGradientStartColor() {
        return gradientStartColor;
    }

    public double getGradientStopValue() {
        return gradientStopValue;
    }

    public int getGradientStopColor() {
        return gradientStopColor;
    }

    /** Bars have no points: accepted and ignored. */
    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
    }
}
