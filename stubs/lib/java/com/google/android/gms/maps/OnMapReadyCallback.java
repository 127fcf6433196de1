// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps client; the real one needs
// Google Play services on a device). Written from its callers: DigFragment, Bury2, Evenlist, Historyburyevent.
package com.google.android.gms.maps;

/** Receives the map once MapView.getMapAsync has it ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
