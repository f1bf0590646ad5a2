/*
 * Draws a line chart from string arrays passed in through fragment arguments. newInstance packs
 * the x values, the primary y values, the secondary (heart rate) y values and a flag into a
 * Bundle. onCreate unpacks them into fields, and onCreateView, which the fragment lifecycle runs
 * after onCreate, parses the strings to floats, sorts them by x and builds one or two data sets.
 * The secondary set is drawn against the left axis only when the flag is set, while the primary
 * set always goes on the right axis.
 */
package ru.privonor.trackme.trackme;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InfoGraphFragment extends Fragment {

    /**
     * Parallel lists in which index i of each list describes the same point. They are filled only
     * when arguments exist, so a fragment made without newInstance leaves them null.
     */
    private ArrayList<String> xValues;
    private ArrayList<String> yValues;
    private ArrayList<String> ySecondaryValues;

    private boolean showHeartRate;

    /**
     * The bundle keys used here must match the ones read back in onCreate.
     */
    public static InfoGraphFragment newInstance(final ArrayList<String> xVals, final ArrayList<String> yVals, final ArrayList<String> ySecVals, boolean showHR) {
        InfoGraphFragment infoGraphFragment = new InfoGraphFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("xvals", xVals);
        args.putStringArrayList("yvals", yVals);
        args.putStringArrayList("ySecondaryVals", ySecVals);
        args.putBoolean("showHR", showHR);
        infoGraphFragment.setArguments(args);
        return infoGraphFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("InfoGraph fragment", "InfoGraph onCreateView");

        View view = inflater.inflate(R.layout.fragment_infograph, container, false);

        LineChart chart = view.findViewById(R.id.chart);
        ArrayList<Entry> yAltVals = new ArrayList<>();
        ArrayList<Entry> yVals = new ArrayList<>();

        // The loop bound is xValues, so both y lists need at least as many items, and each string
        // must parse as a float or Float.valueOf throws NumberFormatException. Example: x "1.5", y
        // "120" and secondary "90" give entries (1.5, 120) and (1.5, 90).
        for (int i = 0; i < xValues.size(); i++) {
            Entry val1 = new Entry(Float.valueOf(xValues.get(i)), Float.valueOf(yValues.get(i)));
            Entry val2 = new Entry(Float.valueOf(xValues.get(i)), Float.valueOf(ySecondaryValues.get(i)));
            yVals.add(val1);
            yAltVals.add(val2);
        }

        // Sort entries before creating data sets
        Collections.sort(yVals, new EntryXComparator());
        // MPAndroidChart expects line entries in ascending x order. Sorting each list on its own
        // keeps every pair intact, because an entry carries both coordinates.
        Collections.sort(yAltVals, new EntryXComparator());

        // Create y-axis data set for heartrate
        LineDataSet setHeartRate = new LineDataSet(yAltVals, getString(R.string.heratrate));
        // Putting heart rate on the left axis keeps its scale separate from the profile on the
        // right.
        setHeartRate.setAxisDependency(YAxis.AxisDependency.LEFT);
        // Replaces the per-point number labels with the formatter's fixed label.
        setHeartRate.setValueFormatter(new EmptyValueFormatter());
        setHeartRate.setColor(getResources().getColor(R.color.colorRED));
        setHeartRate.setCircleColor(getResources().getColor(R.color.colorRED));

        // Create y-axis data set for profile
        LineDataSet setComp1 = new LineDataSet(yVals, getString(R.string.vertical_profile));
        setComp1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        setComp1.setValueFormatter(new EmptyValueFormatter());
        setComp1.setColor(getResources().getColor(R.color.colorPrimaryDark));
        setComp1.setCircleColor(getResources().getColor(R.color.colorPrimaryDark));

        // Add the data sets to the dataSets list
        List<ILineDataSet> dataSets = new ArrayList<>();
        // The heart-rate set is built either way but is added to the chart only when the flag is
        // on; the profile set is always added.
        if (showHeartRate)
            dataSets.add(setHeartRate);
        dataSets.add(setComp1);

        // Create data
        LineData data = new LineData(dataSets);

        // Add description
        Description description = new Description();
        description.setText(getString(R.string.distance_text));

        // Add created description and data to the chart
        chart.setDescription(description);
        chart.setBackgroundColor(getResources().getColor(R.color.colorTrack));
        chart.setData(data);
        chart.invalidate(); // refresh

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            xValues = getArguments().getStringArrayList("xvals");
            yValues = getArguments().getStringArrayList("yvals");
            ySecondaryValues = getArguments().getStringArrayList("ySecondaryVals");
            showHeartRate = getArguments().getBoolean("showHR");
        }
    }

    /**
     * Ignores the value, entry and index and always returns the same label field, so every point
     * shows identical text instead of its number.
     */
    public class EmptyValueFormatter implements IValueFormatter {
        private String label = "";
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return label;
        }
    }
}
