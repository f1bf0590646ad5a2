package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdate (Play services maps, not available on this host): a
 * camera move made by CameraUpdateFactory, either to a point at a zoom level or onto bounds.
 * Bounds are fitted to the map view in Web Mercator, where the world is 256 dp wide at zoom 0:
 * the camera centres on the bounds' centre at the highest zoom that shows them inside the padding.
 */
public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.target = null;
        this.zoom = 0;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, on a map shown in mapView.
     * @throws IllegalStateException for bounds on a map that is not laid out or is too small for
     *         the padding, as in Maps
     */
    CameraPosition apply(View mapView) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, clampZoom(zoom));
        }
        if (mapView == null || mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occurred for the map view.");
        }
        float density = mapView.getResources().getDisplayMetrics().density;
        double widthDp = (mapView.getWidth() - 2.0 * padding) / density;
        double heightDp = (mapView.getHeight() - 2.0 * padding) / density;
        if (widthDp <= 0 || heightDp <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
        }
        // Fractions of the world's width and height that the bounds take (a single point takes
        // none: the zoom is then the highest).
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double spanY = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double fitZoom = Math.min(log2(widthDp / (256.0 * spanX)), log2(heightDp / (256.0 * spanY)));
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), clampZoom((float) fitZoom));
    }

    /** Web Mercator y of a latitude, as a fraction of the world's height (0 at the equator). */
    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double phi = Math.toRadians(clamped);
        return Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }
}
