package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (Play services maps, not available on this host):
 * told by SupportMapFragment.getMapAsync when its GoogleMap can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
