// Stand-in for MPAndroidChart's LineDataSet: keeps a line's entries and drawing settings (the
// stand-in chart draws every mode as a plain polyline); not the library.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

    public enum Mode {
        HORIZONTAL_BEZIER
    }

    protected List<Entry> values;
    protected String label;
    protected Mode mode;
    protected boolean drawCircles = true;
    protected boolean drawValues = true;
    protected boolean drawFilled = false;
    protected float lineWidth = 1f;
    protected float valueTextSize = 10f;
    protected int color = Color.BLUE;
    protected int fillColor = Color.BLUE;
    /**
     * Null by default and never read by this stub chart, which draws every set against one y
     * range; MPAndroidChart defaults to LEFT and plots each set on its own axis.
     */
    protected YAxis.AxisDependency axisDependency;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        this.label = label;
    }

    public void setValues(List<Entry> values) {
        // Only swaps the list, whereas MPAndroidChart's setValues also recomputes the set's own
        // bounds.
        this.values = values;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setLineWidth(float width) {
        // The width is kept as given; MPAndroidChart clamps it to 0..10.
        lineWidth = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}
