package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (the library is not served here): the text a chart
 * shows in its bottom right corner.
 */
public class Description {
    /**
     * The text starts empty here; MPAndroidChart's Description starts with "Description Label".
     */
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
