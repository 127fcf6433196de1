// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps client; the real one needs
// Google Play services on a device). Only the setter the app calls.
package com.google.android.gms.maps;

/** The map's on-screen controls. The stand-in map draws no controls, so this changes nothing. */
public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
