// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent (not
// available here). Play services geofencing is not available, so no intent carries a transition:
// every event read from an intent reports an error and names no geofence.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {

    private GeofencingEvent() {
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent();
    }

    public boolean hasError() {
        return true;
    }

    public int getGeofenceTransition() {
        return -1;
    }

    public List<Geofence> getTriggeringGeofences() {
        return Collections.emptyList();
    }
}
