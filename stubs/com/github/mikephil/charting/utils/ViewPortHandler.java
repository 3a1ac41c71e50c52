// Stand-in for MPAndroidChart's ViewPortHandler: keeps the chart's horizontal zoom within its
// limit; not the library.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    protected float scaleX = 1f;
    protected float maxScaleX = Float.MAX_VALUE;

    /** A limit below 1 would show more than all the data, so 1 (everything in view) is the least. */
    public void setMaximumScaleX(float xScale) {
        maxScaleX = Math.max(1f, xScale);
        setScaleX(scaleX);
    }

    public void setScaleX(float xScale) {
        scaleX = Math.max(1f, Math.min(maxScaleX, xScale));
    }

    public float getScaleX() {
        return scaleX;
    }
}
