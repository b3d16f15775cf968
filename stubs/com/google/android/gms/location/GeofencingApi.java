// Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi (not available
// here): geofence registration through a connected GoogleApiClient.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GeofencingApi {
    PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent);

    void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);
}
