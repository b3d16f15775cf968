// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not
// available here). The stand-in GoogleApiClient never connects, so, as with the real API on a
// client that is not connected, every call throws IllegalStateException.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    /**
     * Each method here throws without looking at the client it is given, while the real API goes
     * ahead with the call once that client is connected.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            throw notConnected();
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            throw notConnected();
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            throw notConnected();
        }
    };

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            throw notConnected();
        }

        @Override
        public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            throw notConnected();
        }
    };

    private LocationServices() {
    }

    private static IllegalStateException notConnected() {
        return new IllegalStateException("GoogleApiClient is not connected yet.");
    }
}
