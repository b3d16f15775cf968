package com.alraro.lollicam.location;

import android.content.Context;
import android.location.Location;

/**
 * The device's current location fix, as the location service last reported it.
 */
public class LocationProvider {
    private static LocationProvider instance;

    private Location location;

    private LocationProvider() {
    }

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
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
}
