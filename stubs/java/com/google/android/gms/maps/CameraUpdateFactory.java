package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdateFactory (Play services maps, not available on this host):
 * makes the camera updates GoogleMap.moveCamera and animateCamera apply.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centre on the bounds at the highest zoom that shows them, padding in pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
