package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * Stand-in for IndicatorSeekBar 2.x (the library is not served here): a SeekBar with tick texts
 * and an indicator. Its range is the SeekBar's (android:min and android:max in a layout, default
 * 0 to 100); customTickTexts puts one tick per text, evenly from min to max, with the texts drawn
 * under the bar. While the user touches the bar an indicator above the thumb shows the
 * setIndicatorTextFormat text, with ${TICK_TEXT} and ${PROGRESS} filled in. The thumb settles on
 * the nearest tick when the user lets go or code sets the progress. OnSeekChangeListener.onSeeking
 * is told the progress, whether the user moved it, and the index of the tick nearest the thumb.
 */
public class IndicatorSeekBar extends SeekBar {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textRow;
    private String[] tickTexts = new String[0];
    private String indicatorTextFormat = "${PROGRESS}";
    private OnSeekChangeListener listener;
    private boolean touching;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        // This bar is an Android SeekBar, ranged by android:min and android:max; the library's
        // IndicatorSeekBar is a View of its own, set up with isb_ attributes such as isb_min,
        // isb_max and isb_ticks_count.
        super(context, attrs);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textRow = textPaint.getTextSize() * 1.5f;
        // Room above the bar for the indicator and below it for the tick texts.
        setPadding(getPaddingLeft(), getPaddingTop() + (int) textRow, getPaddingRight(), getPaddingBottom() + (int) textRow);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onSeeking(new SeekParams(progress, fromUser, thumbPosition(progress)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touching = true;
                invalidate();
                if (listener != null) {
                    listener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touching = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
                IndicatorSeekBar.super.setProgress(nearestTick(getProgress()));
                invalidate();
            }
        });
    }

    /** One tick per text, evenly spread over the range, in this order. */
    public void customTickTexts(String[] tickTextsArr) {
        // Here the number of texts is the number of ticks; in the library the tick count is its
        // own setting (isb_ticks_count).
        tickTexts = tickTextsArr.clone();
        super.setProgress(nearestTick(getProgress()));
        invalidate();
    }

    /** The indicator's text; ${TICK_TEXT} and ${PROGRESS} are replaced by the thumb's. */
    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format;
        invalidate();
    }

    /** Moves the thumb to progress, on the nearest tick if the bar has ticks. */
    public void setProgress(float progress) {
        super.setProgress(nearestTick(Math.round(progress)));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /** The index of the tick nearest progress; 0 without ticks. */
    private int thumbPosition(int progress) {
        int ticks = tickTexts.length;
        if (ticks < 2 || getMax() == getMin()) {
            return 0;
        }
        int position = Math.round((progress - getMin()) * (ticks - 1f) / (getMax() - getMin()));
        return Math.max(0, Math.min(ticks - 1, position));
    }

    /** The progress of the tick nearest progress; progress itself without ticks. */
    private int nearestTick(int progress) {
        if (tickTexts.length < 2) {
            return progress;
        }
        return getMin() + Math.round(thumbPosition(progress) * (getMax() - getMin()) / (tickTexts.length - 1f));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float range = Math.max(1, getMax() - getMin());
        float belowBar = getHeight() - getPaddingBottom() + textRow * 0.8f;
        for (int i = 0; i < tickTexts.length; i++) {
            float x = tickTexts.length < 2 ? left + width / 2 : left + width * i / (tickTexts.length - 1);
            canvas.drawText(tickTexts[i], x, belowBar, textPaint);
        }
        if (touching) {
            int position = thumbPosition(getProgress());
            String tickText = position < tickTexts.length ? tickTexts[position] : "";
            String indicator = indicatorTextFormat.replace("${TICK_TEXT}", tickText)
                    .replace("${PROGRESS}", String.valueOf(getProgress()));
            float x = left + width * (getProgress() - getMin()) / range;
            // The indicator is bare text above the thumb, not the library's coloured bubble.
            canvas.drawText(indicator, x, getPaddingTop() - textRow * 0.3f, textPaint);
        }
    }
}
