// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps client; the real one
// needs Google Play services on a device). Made by BitmapDescriptorFactory, given to MarkerOptions.icon.
package com.google.android.gms.maps.model;

/** A marker's icon: the drawable resource it was made from. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
