package com.alraro.lollicam.fragment;

import android.location.Location;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.GeofenceModel;

/**
 * The camera screen's geo-mode state, as MainFragment reports it from the location service: the
 * service, whether its location source is connected, the last fix and the geofence the device is
 * in (set on enter and dwell, cleared on exit). It keeps and logs that state; nothing reads it
 * back yet.
 */
public class GeoModeHelper {
    private static final String TAG = "GeoModeHelper";

    private LocationService locationService;
    private boolean connected;
    private Location location;
    private GeofenceModel geofence;

    public void setLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    public void onGeofenceEntered(GeofenceModel geofence) {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: entered " + geofence);
        this.geofence = geofence;
    }

    public void onGeofenceDwell(GeofenceModel geofence) {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: dwell " + geofence);
        this.geofence = geofence;
    }

    public void onGeofenceExited() {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: exited " + geofence);
        geofence = null;
    }

    public void onGeofencesUpdated() {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: geofences updated");
    }

    public void onConnectionSuccessful() {
        connected = true;
    }

    public void onConnectionFailed() {
        connected = false;
    }

    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
