// Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps client; the real one needs
// Google Play services on a device). Only what the app uses: the constructor and the two fields.
package com.google.android.gms.maps.model;

/** A point on the earth, in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
