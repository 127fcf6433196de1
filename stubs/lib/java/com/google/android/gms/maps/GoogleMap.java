// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps client; the real one needs
// Google Play services on a device). Only the members the app calls, plus getters and
// clickMarker so that a screen's map state can be read and a marker tapped like a user would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map behind a MapView: keeps the markers, the camera (target and zoom), the map type and
 * the marker click listener. Every change asks the MapView to redraw.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    /** Called when a marker is tapped; true means the click was handled (no default behaviour). */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told when an animated camera move has finished. */
    public interface CancelableCallback {
        void onFinish();
    }

    private final Runnable redraw;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Runnable redraw) {
        this.redraw = redraw;
    }

    /** The stand-in draws one plain kind of map. */
    public void setMapType(int type) {
    }

    /** The own position is a marker that the app adds itself. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Traffic layer: the stand-in has no layers to show. */
    public void setTrafficEnabled(boolean enabled) {
    }

    /** Indoor maps: the stand-in has no layers to show. */
    public void setIndoorEnabled(boolean enabled) {
    }

    /** 3D buildings: the stand-in has no layers to show. */
    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw, markers);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
        redraw.run();
    }

    /** The stand-in does not animate: the camera is moved at once, then callback (if any) is told. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // ---- state of the map, for reading a screen (not part of the app's calls) ----

    /** Every marker added so far, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /**
     * Taps marker as a user would: the click listener (if set) is called; when it does not
     * handle the click (returns false, or there is none) the camera centres on the marker.
     * Returns what the listener returned (false when there is none).
     */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        cameraTarget = marker.getPosition();
        redraw.run();
        return false;
    }
}
