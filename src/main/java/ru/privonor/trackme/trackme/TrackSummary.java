/*
 * Bundles a track's name, duration and enabled flag with a TrackLabel built from the label string;
 * getters expose the name, duration and label.
 */
package ru.privonor.trackme.trackme;

public class TrackSummary {

    String name;
    long duration;
    TrackLabel label;
    /**
     * Boxed from the constructor's primitive boolean, so it is never null when set through this
     * constructor.
     */
    Boolean enabled;

    public TrackSummary(String name, long duration, String label, boolean enabled) {
        this.name = name;
        this.duration = duration;
        this.label = new TrackLabel(label, 0);
        this.enabled = enabled;
    }

    long getDuration() {
        return duration;
    }

    String getName() {
        return name;
    }

    TrackLabel getLabel() {
        return label;
    }
}
