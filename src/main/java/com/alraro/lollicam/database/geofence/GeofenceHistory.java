package com.alraro.lollicam.database.geofence;

import android.content.Context;

/**
 * When the user was last at each geofence: geofence id to the time in milliseconds, in the
 * "geofence_history" preferences.
 */
public class GeofenceHistory {

    private GeofenceHistory() {
    }

    public static void addHistory(Context context, String id) {
        context.getSharedPreferences("geofence_history", Context.MODE_PRIVATE).edit()
                .putLong(id, System.currentTimeMillis())
                .apply();
    }
}
