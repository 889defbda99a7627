package com.quameto.forcustomers.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.quameto.forcustomers.GetJekApplication;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;

/**
 * Keeps GetJekApplication.currentLat/currentLng and the stored user location up to date from the
 * GPS and network providers. It may be started several times, also before the location
 * permission is granted: each start registers only the providers not registered yet.
 */
public class UpdateLocationService extends Service {
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private LocationManager locationManager;
    private boolean gpsRegistered;
    private boolean networkRegistered;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            saveLocation(location);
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        if (!gpsRegistered) {
            gpsRegistered = register(LocationManager.GPS_PROVIDER);
        }
        if (!networkRegistered) {
            networkRegistered = register(LocationManager.NETWORK_PROVIDER);
        }
        return START_STICKY;
    }

    /**
     * Asks for updates on the main looper and takes the provider's last known position. Returns
     * false when the provider is off or the permission is missing.
     */
    private boolean register(String provider) {
        if (!locationManager.isProviderEnabled(provider)) {
            return false;
        }
        try {
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener, Looper.getMainLooper());
            saveLocation(locationManager.getLastKnownLocation(provider));
            return true;
        } catch (SecurityException e) {
            Util.logd("UpdateLocationService no permission for " + provider);
            return false;
        }
    }

    /**
     * A missing position or a zero coordinate is ignored, because readers take 0 as "no fix".
     */
    private void saveLocation(Location location) {
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            return;
        }
        GetJekApplication.currentLat = location.getLatitude();
        GetJekApplication.currentLng = location.getLongitude();
        UserPreferences.saveUserLocation(this, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
