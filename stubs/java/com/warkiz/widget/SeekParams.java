package com.warkiz.widget;

/**
 * Stand-in for IndicatorSeekBar's SeekParams (the library is not served here): what
 * OnSeekChangeListener.onSeeking is told.
 */
public class SeekParams {
    /** The bar's progress. */
    public int progress;
    /** Whether the user moved the thumb. */
    public boolean fromUser;
    /** The index of the tick nearest the thumb (0 if the bar has no ticks). */
    public int thumbPosition;

    /**
     * The library's SeekParams also has seekBar, progressFloat and tickText.
     */
    SeekParams(int progress, boolean fromUser, int thumbPosition) {
        this.progress = progress;
        this.fromUser = fromUser;
        this.thumbPosition = thumbPosition;
    }
}
