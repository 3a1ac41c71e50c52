// Stand-in for MPAndroidChart's LineChart: keeps the data and settings it is given and draws the
// lines plainly (a polyline per data set, axis labels from the axes' formatters); there is no touch
// handling, highlighting, legend or description. Not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {

    /** Label text size in dp. */
    private static final float LABEL_TEXT_SIZE = 10f;

    protected LineData data;
    protected final Description description = new Description();
    protected final Legend legend = new Legend();
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis();
    protected final YAxis axisRight = new YAxis();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final ValueFormatter defaultFormatter = new ValueFormatter() {
    };
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These flags, along with drawGridBackground and maxHighlightDistance below, are only stored
     * and never read in this stub; in MPAndroidChart they switch gestures, highlighting and the
     * plot background.
     */
    protected boolean touchEnabled = true;
    protected boolean dragEnabled = true;
    protected boolean scaleEnabled = true;
    protected boolean pinchZoom = false;
    protected boolean highlightPerDrag = true;
    protected boolean highlightPerTap = true;
    protected boolean drawGridBackground = false;
    protected float maxHighlightDistance;
    protected float extraTopOffset, extraBottomOffset;
    protected float minOffset = 15f;
    /** The x value the zoomed view is centred on; NaN until zoom is called. */
    protected float zoomCenterX = Float.NaN;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setMaxHighlightDistance(float distDp) {
        maxHighlightDistance = distDp;
    }

    public void setExtraTopOffset(float offset) {
        extraTopOffset = offset;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** The stand-in reads the data's bounds when it draws, so a redraw is all that is needed. */
    public void notifyDataSetChanged() {
        // Unlike MPAndroidChart, this does not recompute axis ranges or offsets. The bounds come
        // from LineData, so after entries change, LineData.notifyDataChanged must run first or the
        // old bounds are drawn.
        invalidate();
    }

    /**
     * Multiplies the horizontal zoom by scaleX (within the view port's limit) and centres the view
     * on xValue. The y range always shows all values, so scaleY and yValue change nothing here.
     */
    public void zoom(float scaleX, float scaleY, float xValue, float yValue, YAxis.AxisDependency axis) {
        viewPortHandler.setScaleX(viewPortHandler.getScaleX() * scaleX);
        zoomCenterX = xValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(LABEL_TEXT_SIZE * density);
        float textHeight = paint.getFontSpacing();

        // Visible x range: the zoomed span around zoomCenterX, kept inside the data.
        float xMin = data.getXMin();
        float xMax = data.getXMax();
        float span = (xMax - xMin) / viewPortHandler.getScaleX();
        if (span <= 0) {
            span = 1f;
        }
        float left;
        if (xMax - xMin <= span) {
            left = (xMin + xMax - span) / 2;
        } else {
            left = Float.isNaN(zoomCenterX) ? xMin : zoomCenterX - span / 2;
            left = Math.max(xMin, Math.min(xMax - span, left));
        }
        // y runs from 0 (or the lowest value below it) to the highest value.
        float yLow = Math.min(0f, data.getYMin());
        float yHigh = Math.max(data.getYMax(), yLow + 1f);

        float plotTop = (minOffset + extraTopOffset) * density + textHeight / 2;
        float plotBottom = getHeight() - (minOffset + extraBottomOffset) * density
                - (xAxis.isEnabled() ? textHeight : 0);
        float plotLeft = minOffset * density + labelWidth(axisLeft, yLow, yHigh, density);
        float plotRight = getWidth() - minOffset * density - labelWidth(axisRight, yLow, yHigh, density);
        if (plotRight <= plotLeft || plotBottom <= plotTop) {
            return;
        }
        float sx = (plotRight - plotLeft) / span;
        float sy = (plotBottom - plotTop) / (yHigh - yLow);

        paint.setStrokeWidth(density);
        // Labels split the span into labelCount-1 equal steps whether or not labels are forced,
        // while MPAndroidChart rounds the interval to a tidy number unless they are forced;
        // labelCount 6 over x 0..10 gives 0, 2, 4, 6, 8, 10.
        int xSteps = Math.max(1, xAxis.getLabelCount() - 1);
        for (int i = 0; i <= xSteps; i++) {
            float value = left + span * i / xSteps;
            float px = plotLeft + (value - left) * sx;
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(px, plotTop, px, plotBottom, paint);
            }
            if (xAxis.isEnabled()) {
                String label = xAxis.getValueFormatter().getFormattedValue(value);
                float half = paint.measureText(label) / 2;
                paint.setColor(xAxis.getTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, Math.max(half, Math.min(getWidth() - half, px)),
                        plotBottom + textHeight - paint.descent(), paint);
            }
        }
        drawYAxis(canvas, axisLeft, plotLeft - 2 * density, Paint.Align.RIGHT, yLow, yHigh, plotLeft,
                plotRight, plotBottom, sy);
        drawYAxis(canvas, axisRight, plotRight + 2 * density, Paint.Align.LEFT, yLow, yHigh, plotLeft,
                plotRight, plotBottom, sy);

        canvas.save();
        canvas.clipRect(plotLeft, plotTop, plotRight, plotBottom);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = plotLeft + (e.getX() - left) * sx;
                float py = plotBottom - (e.getY() - yLow) * sy;
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(plotLeft + (set.getEntryForIndex(set.getEntryCount() - 1).getX() - left) * sx,
                        plotBottom);
                fill.lineTo(plotLeft + (set.getEntryForIndex(0).getX() - left) * sx, plotBottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(set.getValueTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = plotLeft + (e.getX() - left) * sx;
                float py = plotBottom - (e.getY() - yLow) * sy;
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(px, py, 3 * density, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(defaultFormatter.getFormattedValue(e.getY()), px, py - 4 * density, paint);
                }
            }
        }
        canvas.restore();
    }

    /** Width the labels of an enabled y axis take beside the plot, with a small gap. */
    private float labelWidth(YAxis axis, float yLow, float yHigh, float density) {
        if (!axis.isEnabled()) {
            return 0;
        }
        float width = 0;
        int steps = Math.max(1, axis.getLabelCount() - 1);
        for (int i = 0; i <= steps; i++) {
            String label = axis.getValueFormatter().getFormattedValue(yLow + (yHigh - yLow) * i / steps);
            width = Math.max(width, paint.measureText(label));
        }
        return width + 4 * density;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float textX, Paint.Align align, float yLow,
            float yHigh, float plotLeft, float plotRight, float plotBottom, float sy) {
        int steps = Math.max(1, axis.getLabelCount() - 1);
        paint.setTextAlign(align);
        for (int i = 0; i <= steps; i++) {
            float value = yLow + (yHigh - yLow) * i / steps;
            float py = plotBottom - (value - yLow) * sy;
            if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
                paint.setColor(axis.getGridColor());
                canvas.drawLine(plotLeft, py, plotRight, py, paint);
            }
            if (axis.isEnabled()) {
                paint.setColor(axis.getTextColor());
                canvas.drawText(axis.getValueFormatter().getFormattedValue(value), textX,
                        py + paint.getTextSize() / 3, paint);
            }
        }
    }
}
