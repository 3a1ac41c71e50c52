// Stand-in for MPAndroidChart's Description: only keeps whether it is shown (the stand-in chart
// draws no description); not the library.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
