package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served here): one line of a
 * LineChart, its entries (in the order given: sort them by x first) and label, with the line and
 * circle colours, the y axis it belongs to (left by default) and the formatter of its value labels.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> values;
    private final String label;
    /**
     * The line and circle colours default to dark grey here; MPAndroidChart's default for both is
     * a light blue.
     */
    private int color = Color.DKGRAY;
    private int circleColor = Color.DKGRAY;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private IValueFormatter valueFormatter;

    public LineDataSet(List<Entry> yVals, String label) {
        this.values = yVals == null ? new ArrayList<>() : yVals;
        this.label = label;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    @Override
    public String getLabel() {
        return label;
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
    public int getCircleColor(int index) {
        return circleColor;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /**
     * This answers null unless a formatter was set, whereas MPAndroidChart's data set answers a
     * default formatter.
     */
    @Override
    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
