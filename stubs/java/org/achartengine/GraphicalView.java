// Stand-in for achartengine's GraphicalView as a bar chart: each point of each series is a bar
// centred on its x slot, from the y minimum up to its value, inside the renderer's axis bounds and
// margins, shaded with the series' gradient.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Redraws the chart; callable from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        int[] margins = renderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2];
        double xMin = renderer.getXAxisMin();
        double yMin = renderer.getYAxisMin();
        double ySpan = renderer.getYAxisMax() - yMin;
        double slots = renderer.getXAxisMax() - xMin + 1;
        if (right <= left || bottom <= top || ySpan <= 0 || slots <= 0) {
            return;
        }
        float slot = (float) ((right - left) / slots);
        float barWidth = (float) (slot / (1 + renderer.getBarSpacing()));
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                // Every series draws at the same x centre here, so later series cover earlier
                // ones, while achartengine's default bar chart sets the series' bars side by side.
                float centre = left + (float) ((series.getX(i) - xMin + 0.5) * slot);
                float barTop = bottom - (float) ((series.getY(i) - yMin) / ySpan * (bottom - top));
                shade(seriesRenderer, top, bottom, yMin, ySpan);
                canvas.drawRect(centre - barWidth / 2, Math.max(top, barTop), centre + barWidth / 2, bottom, paint);
            }
        }
        canvas.restore();
    }

    private void shade(XYSeriesRenderer seriesRenderer, float top, float bottom, double yMin, double ySpan) {
        if (seriesRenderer.isGradientEnabled()) {
            float startY = bottom - (float) ((seriesRenderer.getGradientStartValue() - yMin) / ySpan * (bottom - top));
            float stopY = bottom - (float) ((seriesRenderer.getGradientStopValue() - yMin) / ySpan * (bottom - top));
            paint.setShader(new LinearGradient(0, startY, 0, stopY, seriesRenderer.getGradientStartColor(),
                    seriesRenderer.getGradientStopColor(), Shader.TileMode.CLAMP));
        } else {
            paint.setShader(null);
            paint.setColor(seriesRenderer.getGradientStartColor());
        }
    }
}
