package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (Play services maps, not available on this host): the
 * point the map is centred on and its zoom level, as GoogleMap.getCameraPosition() reports them.
 */
public final class CameraPosition {
    /**
     * Only target and zoom here; Maps' CameraPosition also has tilt and bearing.
     */
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
