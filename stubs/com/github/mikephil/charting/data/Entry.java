// Stand-in for MPAndroidChart's Entry: one point (x, y) with the caller's object attached; not the
// library.
package com.github.mikephil.charting.data;

public class Entry {

    protected float x;
    protected float y;
    protected Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
