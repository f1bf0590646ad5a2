package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' PolylineOptions (Play services maps, not available on this host): the
 * points of a line to add with GoogleMap.addPolyline, drawn in black unless its colour is set.
 */
public final class PolylineOptions {
    /**
     * No color or geodesic options here, unlike Maps' PolylineOptions.
     */
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
