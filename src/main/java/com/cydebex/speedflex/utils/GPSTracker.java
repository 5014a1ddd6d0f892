/*
 * Started service that, once a location permission is granted, asks every enabled provider for
 * updates and stores each fix it gets on the application object. It also passes on each provider's
 * last known fix at once, so a location is available before the first update arrives.
 */
package com.cydebex.speedflex.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.cydebex.application.RuckusApplication;

/**
 * While the location permission is granted, listens to every enabled location provider and keeps
 * the latest fix in RuckusApplication, from where a test result takes it.
 */
public class GPSTracker extends Service implements LocationListener {

    /**
     * Updates come at most about every 10 s. The minimum distance passed with this interval is 0,
     * so no movement is needed for an update.
     */
    private static final long MIN_TIME_MS = 10000;

    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null manager marks that no listening has started, so repeated start commands register
        // only once. Without either permission nothing is set up, and a later start tries again.
        if (locationManager == null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) returns only enabled providers; a provider turned on later is not
            // added.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this);
                Location last = locationManager.getLastKnownLocation(provider);
                // When several providers have a last fix, the one checked last is the one stored.
                if (last != null) {
                    onLocationChanged(last);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        ((RuckusApplication) getApplication()).setLocation(location);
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

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            // Stops the updates registered for all providers.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it can only be started.
        return null;
    }
}
