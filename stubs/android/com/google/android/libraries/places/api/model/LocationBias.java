// Stand-in for the Places SDK interface com.google.android.libraries.places.api.model.LocationBias,
// for runs and tests on this machine (no Google services here).
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
