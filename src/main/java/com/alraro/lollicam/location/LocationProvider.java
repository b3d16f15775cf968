package com.alraro.lollicam.location;

import android.content.Context;
import android.location.Location;

import com.alraro.lollicam.location.config.LocationRequestConfig;
import com.google.android.gms.location.LocationRequest;

/**
 * The device's current location fix, as the location service last reported it, and the settings
 * fixes are requested with.
 */
public class LocationProvider {

    /**
     * Implemented by the location service and the camera screen. It declares no calls: nothing in
     * the app is called back through it.
     */
    public interface LocationCallback {
    }

    private static LocationProvider instance;

    private Location location;
    private final LocationRequestConfig requestConfig = new LocationRequestConfig();

    private LocationProvider() {
    }

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    public synchronized void setLocationCallback(LocationCallback locationCallback) {
    }

    /** Takes a new fix. True when it became the current location. */
    public synchronized boolean updateLocation(Location location, boolean mockLocationOnly) {
        this.location = location;
        return true;
    }

    /** The current fix; null before the first one. */
    public synchronized Location getLocation() {
        return location;
    }

    public LocationRequestConfig getRequestConfig() {
        return requestConfig;
    }

    /** The fused location request: the foreground interval, balanced power and accuracy. */
    public LocationRequest getLocationRequest() {
        return LocationRequest.create()
                .setInterval(requestConfig.getMinTime(false))
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }
}
