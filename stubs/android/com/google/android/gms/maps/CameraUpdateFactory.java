// Stand-in for the Google Maps SDK class com.google.android.gms.maps.CameraUpdateFactory,
// for runs and tests on this machine (no Google services here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
