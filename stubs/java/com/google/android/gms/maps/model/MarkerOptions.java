package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (Play services maps, not available on this host): the
 * position, title, snippet, icon and anchor of a marker to add with GoogleMap.addMarker.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    /**
     * icon and the anchor are stored but cannot be read back; Maps has getIcon, getAnchorU and
     * getAnchorV.
     */
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** u and v are fractions of the icon's width and height (0.5, 1 is the bottom centre). */
    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
