package ru.privonor.trackme.trackme;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import c.b.a.a.c.c_2;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chart screen built from three parallel string lists passed in a Bundle. The left-axis series is
 * drawn only when the heart-rate flag is set.
 */
public class InfoGraphFragment extends Fragment {

    private ArrayList<String> xValues;
    private ArrayList<String> yValues;
    private ArrayList<String> ySecondaryValues;

    private boolean showHeartRate;

    /**
     * Stores the data under the keys "xvals", "yvals", "ySecondaryVals" and "showHR". c(...) reads
     * the same keys, so any rename must change both places.
     */
    public static InfoGraphFragment newInstance(final ArrayList<String> xVals, final ArrayList<String> yVals, final ArrayList<String> ySecVals, boolean showHR) {
        InfoGraphFragment infoGraphFragment = new InfoGraphFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("xvals", xVals);
        args.putStringArrayList("yvals", yVals);
        args.putStringArrayList("ySecondaryVals", ySecVals);
        args.putBoolean("showHR", showHR);
        infoGraphFragment.m(args);
        return infoGraphFragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("InfoGraph fragment", "InfoGraph onCreateView");

        View view = inflater.inflate(R.layout.fragment_infograph, container, false);

        LineChart chart = view.findViewById(R.id.chart);
        ArrayList<c.b.a.a.d.i> yAltVals = new ArrayList<>();
        ArrayList<c.b.a.a.d.i> yVals = new ArrayList<>();

        // All three lists are read at the same index i. yValues and ySecondaryValues must be at
        // least as long as xValues, and every string must parse as a float or Float.valueOf
        // throws.
        for (int i = 0; i < xValues.size(); i++) {
            c.b.a.a.d.i val1 = new c.b.a.a.d.i(Float.valueOf(xValues.get(i)), Float.valueOf(yValues.get(i)));
            c.b.a.a.d.i val2 = new c.b.a.a.d.i(Float.valueOf(xValues.get(i)), Float.valueOf(ySecondaryValues.get(i)));
            yVals.add(val1);
            yAltVals.add(val2);
        }

        // Sort entries before creating data sets
        Collections.sort(yVals, new c.b.a.a.j.a_2());
        Collections.sort(yAltVals, new c.b.a.a.j.a_2());

        // Create y-axis data set for heartrate
        c.b.a.a.d.k setHeartRate = new c.b.a.a.d.k(yAltVals, a(R.string.heratrate));
        setHeartRate.a(c.b.a.a.c.i.a_2.LEFT);
        setHeartRate.a(new EmptyValueFormatter());
        setHeartRate.e(A().getColor(R.color.colorRED));
        setHeartRate.f(A().getColor(R.color.colorRED));

        // Create y-axis data set for profile
        c.b.a.a.d.k setComp1 = new c.b.a.a.d.k(yVals, a(R.string.vertical_profile));
        setComp1.a(c.b.a.a.c.i.a_2.RIGHT);
        setComp1.a(new EmptyValueFormatter());
        setComp1.e(A().getColor(R.color.colorPrimaryDark));
        setComp1.f(A().getColor(R.color.colorPrimaryDark));

        // Add the data sets to the dataSets list
        List<c.b.a.a.g.b.e_2> dataSets = new ArrayList<>();
        // The left-axis set is added first only when shown. So setComp1 sits at index 1 with heart
        // rate and at index 0 without it.
        if (showHeartRate)
            dataSets.add(setHeartRate);
        dataSets.add(setComp1);

        // Create data
        c.b.a.a.d.j data = new c.b.a.a.d.j(dataSets);

        // Add description
        c_2 description = new c_2();
        description.a(a(R.string.distance_text));

        // Add created description and data to the chart
        chart.setDescription(description);
        chart.setBackgroundColor(A().getColor(R.color.colorTrack));
        chart.setData(data);
        chart.invalidate(); // refresh

        return view;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Without arguments the fields keep their defaults, so the lists stay null. newInstance
        // always supplies all four values.
        if (l() != null) {
            xValues = l().getStringArrayList("xvals");
            yValues = l().getStringArrayList("yvals");
            ySecondaryValues = l().getStringArrayList("ySecondaryVals");
            showHeartRate = l().getBoolean("showHR");
        }
    }

    /**
     * Formatter that ignores its value, entry, data set index and view port arguments. It returns
     * the same label for every point.
     */
    public class EmptyValueFormatter implements c.b.a.a.e.f_2 {
        private String label = "";
        @Override
        public String a(float value, c.b.a.a.d.i entry, int dataSetIndex, c.b.a.a.j.j viewPortHandler) {
            return label;
        }
    }
}
