package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (the library is not served here): what a LineChart
 * reads from one line of its data to draw it.
 */
public interface ILineDataSet {
    /** The name shown in the chart's legend. */
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** The colour of the line. */
    int getColor();

    /** The colour of the circle at the entry with this index. */
    int getCircleColor(int index);

    /** The y axis, left or right, the values are scaled against. */
    YAxis.AxisDependency getAxisDependency();

    /** Formats the value labels; null draws none. */
    IValueFormatter getValueFormatter();
}
