// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps client; the real one needs
// Google Play services on a device). Only the fluent setters the app calls.
package com.google.android.gms.maps.model;

/** What GoogleMap.addMarker makes a Marker from. */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public MarkerOptions snippet(String text) {
        snippet = text;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }
}
