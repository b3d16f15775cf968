package com.alraro.lollicam.location.config;

/**
 * How often and how precisely LocationService asks for fixes, and how far the device moves before
 * the geofence targets are chosen again: closer and more often while a screen of the app is in the
 * foreground, sparingly in the background.
 */
public class LocationRequestConfig {
    private static final long FOREGROUND_MIN_TIME = 10 * 1000L;
    private static final long BACKGROUND_MIN_TIME = 60 * 1000L;
    private static final float FOREGROUND_GEOFENCE_UPDATE_DISTANCE = 500f;
    private static final float BACKGROUND_GEOFENCE_UPDATE_DISTANCE = 1000f;

    /** Least time between two fixes, in milliseconds. */
    public long getMinTime(boolean background) {
        return background ? BACKGROUND_MIN_TIME : FOREGROUND_MIN_TIME;
    }

    /** GPS fixes are asked for only in the foreground; the network provider serves both. */
    public boolean useGps(boolean background) {
        return !background;
    }

    /** Meters moved from the last choice of geofence targets before they are chosen again. */
    public float getGeofenceUpdateDistance(boolean background) {
        return background ? BACKGROUND_GEOFENCE_UPDATE_DISTANCE : FOREGROUND_GEOFENCE_UPDATE_DISTANCE;
    }
}
