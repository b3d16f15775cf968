package com.alraro.lollicam.utils;

import android.location.Location;

/**
 * Location checks.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /** True when the fix came from a mock location provider. */
    @SuppressWarnings("deprecation")
    public static boolean isMockLocation(Location location) {
        return location.isFromMockProvider();
    }

    /** True when a and b are more than distance meters apart. */
    public static boolean isDistanceOver(Location a, Location b, double distance) {
        return a.distanceTo(b) > distance;
    }
}
