// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps client; the real one needs
// Google Play services on a device). Only the members the app calls, plus the snippet for reading a
// screen's state.
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap, made by GoogleMap.addMarker. */
public final class Marker {
    private final Runnable redraw;
    private LatLng position;
    private final String snippet;

    /** Made by GoogleMap.addMarker; redraw asks the map's view to draw again after a move. */
    public Marker(MarkerOptions options, Runnable redraw) {
        this.redraw = redraw;
        this.position = options.position;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
        redraw.run();
    }

    public String getSnippet() {
        return snippet;
    }
}
