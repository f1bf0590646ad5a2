package com.warkiz.widget;

/**
 * Stand-in for IndicatorSeekBar's OnSeekChangeListener (the library is not served here): told of
 * the bar's changes and of the start and end of the user's touch.
 */
public interface OnSeekChangeListener {
    /** The progress changed, by the user or by code. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
