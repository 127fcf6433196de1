// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps client; the real one needs
// Google Play services on a device). Only the members the app calls, plus the snippet for reading a
// screen's state.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a GoogleMap, made by GoogleMap.addMarker. */
public final class Marker {
    private final Runnable redraw;
    private final List<Marker> shown;
    private LatLng position;
    private final String snippet;

    /**
     * Made by GoogleMap.addMarker; redraw asks the map's view to draw again after a change, and
     * shown is the map's list of markers, which remove takes this one out of.
     */
    public Marker(MarkerOptions options, Runnable redraw, List<Marker> shown) {
        this.redraw = redraw;
        this.shown = shown;
        this.position = options.position;
        this.snippet = options.snippet;
    }

    /** Takes the marker off its map. */
    public void remove() {
        shown.remove(this);
        redraw.run();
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
