// Stand-in for the Google Maps SDK class com.google.android.gms.maps.OnMapReadyCallback,
// for runs and tests on this machine (no Google services here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
