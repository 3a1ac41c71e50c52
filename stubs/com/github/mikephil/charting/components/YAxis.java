// Stand-in for MPAndroidChart's YAxis: keeps where its labels go (the stand-in chart draws them
// beside the plot); not the library.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    protected YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public void setPosition(YAxisLabelPosition pos) {
        position = pos;
    }
}
