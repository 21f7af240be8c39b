/*
 * Keeps one shared fused-location subscription and passes each received location to the registered
 * listeners, also keeping the latest one for polling. getInstance creates the provider and its
 * callback. initialize checks the fine-location permission and starts updates for the given
 * Activity. The callback then stores and forwards every location in each batch. Changes to the
 * listener list and notification share the provider's lock.
 */
package de.garbenor.farmpilot.fieldmap.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Locationprovider
 */
public class LocationProvider {

    /**
     * Fastest update interval; the normal interval is 3000 ms.
     */
    public static final int MIN_TIME_BEFORE_LOCATION_UPDATE_MS = 1000;

    private static LocationProvider instance;

    private List<LocationChangedListener> locationChangedListeners = new ArrayList<>();

    private FusedLocationProviderClient mFusedLocationClient = null;
    private LocationCallback mLocationCallback;

    private Activity context;

    private Location lastLocation;

    private LocationProvider() {
    }

    public static LocationProvider getInstance() {
        // A new instance also replaces the existing one while no client has been obtained, that is
        // before startGpsUpdates has run, so listeners added before initialize are dropped by the
        // next getInstance call.
        if (instance == null || instance.mFusedLocationClient == null) {
            instance = new LocationProvider();
            instance.initCallBack();
        }
        return instance;
    }

    public void initialize(Activity context) {
        this.context = context;
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean permission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

        if (permission) {
            startGpsUpdates();
        } else {
            // Without fine location permission, no updates are started and the Activity is closed.
            context.finish();
        }
    }

    /**
     * Null until the first location arrives.
     */
    public Location getLastKnownLocation() {
        return this.lastLocation;
    }

    /**
     * Start GPS updates.
     */
    @SuppressLint("MissingPermission")
    private void startGpsUpdates() {
        try {
            // Unregisters the previous callback so that calling initialize again does not register
            // it twice.
            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

            LocationRequest mLocationRequest = new LocationRequest();
            // Requests updates every 3 s at high accuracy, accepting them as often as every 1 s
            // when they are available.
            mLocationRequest.setInterval(3000);
            mLocationRequest.setFastestInterval(MIN_TIME_BEFORE_LOCATION_UPDATE_MS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        }
    }

    synchronized public void addLocationChangedListener(LocationChangedListener listener) {
        this.locationChangedListeners.add(listener);
    }

    synchronized public void removeLocationChangedListener(LocationChangedListener listener) {
        this.locationChangedListeners.remove(listener);
    }

    protected void initCallBack(){
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A result may hold several locations; each non-null one updates lastLocation and
                // is delivered in order.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        lastLocation = location;
                        // Locks on the provider, the same monitor used by add and remove, so other
                        // threads cannot change the list during iteration.
                        synchronized (LocationProvider.this) {
                            for (LocationChangedListener listener: locationChangedListeners) {
                                listener.onLocationChanged(location);
                            }
                        }
                    }
                }
            }
        };
    }
}
