package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart's LineChart (the library is not served here): a View, usable in
 * layouts, that keeps its LineData and Description and draws them. Each data set is a line through
 * its entries with a circle at each, in the set's colours, and the label its value formatter gives
 * above each circle (none if empty). x is scaled over all sets; y over the sets of the same axis
 * side, so left and right sets each fill the height. Below: a legend (colour and label of each
 * set) on the left, the description on the right. No axes or grid are drawn.
 */
public class LineChart extends View {
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float circleRadius;
    private LineData data;
    private Description description = new Description();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        circleRadius = 4 * density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10 * density);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float text = textPaint.getTextSize();
        viewPortHandler.setChartDimens(w, h);
        viewPortHandler.restrainViewPort(getPaddingLeft() + circleRadius + text, getPaddingTop() + circleRadius + 1.5f * text,
                getPaddingRight() + circleRadius + text, getPaddingBottom() + circleRadius + 2.5f * text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = textPaint.getTextSize();
        int entries = 0;
        float xMin = Float.POSITIVE_INFINITY, xMax = Float.NEGATIVE_INFINITY;
        float[] yMin = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] yMax = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                int axis = set.getAxisDependency().ordinal();
                for (int j = 0; j < set.getEntryCount(); j++) {
                    Entry e = set.getEntryForIndex(j);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin[axis] = Math.min(yMin[axis], e.getY());
                    yMax[axis] = Math.max(yMax[axis], e.getY());
                    entries++;
                }
            }
        }
        // Here the no-data text is drawn whenever all sets together hold zero entries, even when
        // data is set. MPAndroidChart draws it only when the chart's data is null.
        if (entries == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        RectF content = viewPortHandler.getContentRect();
        for (int i = 0; i < data.getDataSets().size(); i++) {
            ILineDataSet set = data.getDataSets().get(i);
            int axis = set.getAxisDependency().ordinal();
            float[] xs = new float[set.getEntryCount()];
            float[] ys = new float[set.getEntryCount()];
            Path path = new Path();
            for (int j = 0; j < xs.length; j++) {
                Entry e = set.getEntryForIndex(j);
                xs[j] = scale(e.getX(), xMin, xMax, content.left, content.right);
                ys[j] = scale(e.getY(), yMin[axis], yMax[axis], content.bottom, content.top);
                if (j == 0) {
                    path.moveTo(xs[j], ys[j]);
                } else {
                    path.lineTo(xs[j], ys[j]);
                }
            }
            linePaint.setColor(set.getColor());
            canvas.drawPath(path, linePaint);
            IValueFormatter formatter = set.getValueFormatter();
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int j = 0; j < xs.length; j++) {
                fillPaint.setColor(set.getCircleColor(j));
                canvas.drawCircle(xs[j], ys[j], circleRadius, fillPaint);
                // A set with a null formatter draws no value labels here. In MPAndroidChart, a
                // data set without a formatter falls back on a default formatter and still draws
                // its values.
                if (formatter != null) {
                    Entry e = set.getEntryForIndex(j);
                    String label = formatter.getFormattedValue(e.getY(), e, i, viewPortHandler);
                    if (label != null && !label.isEmpty()) {
                        canvas.drawText(label, xs[j], ys[j] - circleRadius - text / 2, textPaint);
                    }
                }
            }
        }

        // Legend on the left and description on the right of the bottom line.
        float baseline = getHeight() - getPaddingBottom() - text / 2;
        float x = getPaddingLeft() + text / 2;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : data.getDataSets()) {
            fillPaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - text * 0.8f, x + text * 0.8f, baseline, fillPaint);
            x += text * 1.2f;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + text;
        }
        if (description != null && description.getText() != null) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - text / 2, baseline, textPaint);
        }
    }

    /** Maps value from [min, max] onto [from, to]; the middle if the range is a single value. */
    private static float scale(float value, float min, float max, float from, float to) {
        if (max == min) {
            return (from + to) / 2;
        }
        return from + (value - min) / (max - min) * (to - from);
    }
}
