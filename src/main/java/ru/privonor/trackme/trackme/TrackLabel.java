/*
 * Holds a single label name, read back through getName().
 */
package ru.privonor.trackme.trackme;

public class TrackLabel {

    String name;

    public TrackLabel(String name, int isMarked) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
