package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (the renderer needs Google Play services, which this host
 * lacks): keeps what the app adds and sets, namely markers, polylines, map type, camera position,
 * info-window adapter, the my-location flag and UiSettings. It draws nothing. Camera updates take
 * effect at once (animateCamera does not animate). The map counts as loaded once its view,
 * the SupportMapFragment's, has been laid out with a size.
 *
 * getMarkers(), getPolylines() and getInfoWindowAdapter() are not in Maps: they let a run or
 * test read what a screen would show.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Shows an info window for a marker: getInfoWindow for the whole window, or null for the
     *  default frame around getInfoContents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Called once, when the map has been rendered. */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;
    private OnMapLoadedCallback onMapLoadedCallback;
    private View view;

    GoogleMap() {
    }

    /** The view the map is shown in (SupportMapFragment's); it is loaded when that is laid out. */
    void setView(View mapView) {
        view = mapView;
        if (mapView != null) {
            mapView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    new Handler(Looper.getMainLooper()).post(this::notifyLoaded));
        }
    }

    private void notifyLoaded() {
        if (onMapLoadedCallback != null && view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            OnMapLoadedCallback callback = onMapLoadedCallback;
            onMapLoadedCallback = null;
            callback.onMapLoaded();
        }
    }

    /** Calls back once the map is loaded: at once if it already is. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        notifyLoaded();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes all markers and polylines. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.apply(view);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(view);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid (0 none). */
    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only stores the flag. Maps throws a SecurityException here when the app holds no
        // location permission, and otherwise shows the device's location on the map.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Not in Maps: the adapter set last, or null. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /** Not in Maps: the markers on the map, in the order they were added (read-only, live). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Not in Maps: the polylines on the map, in the order they were added (read-only, live). */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }
}
