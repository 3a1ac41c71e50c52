// Stand-in for MPAndroidChart's Legend: only keeps whether it is shown (the stand-in chart draws no
// legend); not the library.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
