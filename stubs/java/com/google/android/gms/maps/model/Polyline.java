package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polyline (Play services maps, not available on this host): a line
 * added to a GoogleMap through its points, with its colour and geodesic flag.
 */
public final class Polyline {
    private final List<LatLng> points;
    private int color = Color.BLACK;
    private boolean geodesic;

    /** Made by GoogleMap.addPolyline from a copy of the options' points. */
    public Polyline(PolylineOptions options) {
        // Only the points come from the options; colour and geodesic start black and false.
        points = new ArrayList<>(options.getPoints());
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
