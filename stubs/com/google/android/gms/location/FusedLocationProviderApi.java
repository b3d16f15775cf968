// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (not
// available here): fused location fixes through a connected GoogleApiClient.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    Location getLastLocation(GoogleApiClient client);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
