package com.alraro.lollicam.fragment;

import android.location.Location;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.GeofenceModel;

/**
 * The camera screen's geo-mode events, as MainFragment reports them from the location service. It
 * logs the geofence the device is in (set on enter and dwell, cleared on exit); the service, the
 * connection and the fixes it is told of are not kept, since nothing reads them back.
 */
public class GeoModeHelper {
    private static final String TAG = "GeoModeHelper";

    private GeofenceModel geofence;

    public void setLocationService(LocationService locationService) {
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
    }

    public void onConnectionFailed() {
    }

    public void onLocationChanged(Location location) {
    }
}
