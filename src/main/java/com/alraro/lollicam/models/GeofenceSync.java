/*
 * Gson model of a geofence sync response: a list of GeofenceModel entries and a last_sync_at
 * value, both exposed read-only through getters.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeofenceSync {
    @SerializedName("geofences")
    private ArrayList<GeofenceModel> geofences;
    @SerializedName("last_sync_at")
    private long lastSyncAt;

    public long getLastSyncAt() {
        return lastSyncAt;
    }

    public ArrayList<GeofenceModel> getGeofences() {
        return geofences;
    }

    /**
     * Prints -1 for a null list and then the list itself, whose elements print through
     * GeofenceModel.toString.
     */
    @Override
    public String toString() {
        return "[last_sync_at: " + lastSyncAt + ", geofences size: " + ((geofences != null) ? geofences.size() : -1) +
                ", geofences: " + geofences +
                "]";
    }
}
