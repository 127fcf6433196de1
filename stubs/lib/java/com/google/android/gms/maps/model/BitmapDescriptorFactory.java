// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps client; the real
// one needs Google Play services on a device). Only the factory the app calls.
package com.google.android.gms.maps.model;

/** Makes marker icons. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** An icon from a drawable resource. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
