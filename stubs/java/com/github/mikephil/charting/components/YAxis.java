package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served here): only its AxisDependency,
 * the side whose value range a data set is scaled against.
 */
public class YAxis {
    private YAxis() {
    }

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
