package com.quameto.forcustomers.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Gets one position for the caller: the last known one when the device has it, otherwise the
 * first fix from the GPS or network provider. The result is delivered once, on the main thread.
 */
public class MyLocation {
    private LocationManager locationManager;
    private LocationResult locationResult;
    private boolean delivered;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Returns false, and never calls back, when neither the GPS nor the network provider is
     * enabled. Without location permission it returns true but no position comes.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            return false;
        }

        try {
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Util.logd("MyLocation no location permission: " + e);
            return true;
        }

        // Posted, so the caller never gets the callback before getLocation has returned.
        final boolean useGps = gpsEnabled;
        final boolean useNetwork = networkEnabled;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location gpsLocation = null;
                Location networkLocation = null;
                try {
                    if (useGps) {
                        gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (useNetwork) {
                        networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                } catch (SecurityException e) {
                    Util.logd("MyLocation no location permission: " + e);
                }
                // The newer of the two.
                if (gpsLocation != null && (networkLocation == null || gpsLocation.getTime() >= networkLocation.getTime())) {
                    deliver(gpsLocation);
                } else {
                    deliver(networkLocation);
                }
            }
        });
        return true;
    }

    private void deliver(Location location) {
        if (delivered || location == null) {
            return;
        }
        delivered = true;
        locationManager.removeUpdates(locationListener);
        locationResult.gotLocation(location);
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
