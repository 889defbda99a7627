// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptor,
// for runs and tests on this machine (no Google services here). It only names the resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** For tests: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
