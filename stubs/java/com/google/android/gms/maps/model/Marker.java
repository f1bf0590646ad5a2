package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (Play services maps, not available on this host): a marker
 * added to a GoogleMap, made from its MarkerOptions; it reports its position, title and snippet.
 */
public final class Marker {
    /**
     * Fixed once made: Maps' Marker has setters for position, title and snippet, this one none.
     */
    private final LatLng position;
    private final String title;
    private final String snippet;

    /** Made by GoogleMap.addMarker. @throws IllegalArgumentException without a position, as in Maps */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTitle() {
        return title;
    }
}
