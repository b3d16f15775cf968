/*
 * Gson fills this class from the JSON fields status, message and data, and callers check isSuccess
 * before reading the sync data.
 */
package com.alraro.lollicam.network.response;

import com.alraro.lollicam.models.GeofenceSync;
import com.google.gson.annotations.SerializedName;

/**
 * The geofence list answer: {"status": "success" | "fail", "message": ..., "data": sync}.
 */
public class GeofenceListResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private GeofenceSync geofenceSync;

    public boolean isSuccess() {
        // Comparing from the literal side means a missing status gives false instead of throwing.
        return "success".equals(status);
    }

    public String getMessage() {
        return message;
    }

    public GeofenceSync getGeofenceSync() {
        return geofenceSync;
    }
}
