// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptorFactory,
// for runs and tests on this machine (no Google services here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
