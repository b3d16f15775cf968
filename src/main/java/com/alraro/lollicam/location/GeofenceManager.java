package com.alraro.lollicam.location;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.storage.geofence.GeofenceStorage;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chooses the geofences to watch around a location from those GeofenceStorage keeps, builds the
 * Play services request for them, and knows which geofence the device is in: from the local
 * check of each fix (checkEnterGeofence), or from the transitions LocationService reports to it
 * as a GeofenceListener.
 */
public class GeofenceManager implements LocationService.GeofenceListener {
    private static final String TAG = "GeofenceManager";

    /** Play services watches at most 100 geofences per app: the nearest ones are chosen. */
    private static final int MAX_TARGETS = 100;
    private static final int LOITERING_DELAY = 60 * 1000;

    private static GeofenceManager instance;

    private final Context context;
    private List<GeofenceModel> targets = new ArrayList<>();
    private Location lastUpdatedLocation;
    private GeofenceModel currentGeofence;
    private GeofenceModel lastGeofence;

    private GeofenceManager(Context context) {
        this.context = context;
    }

    public static synchronized GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Chooses the targets again: the valid stored geofences, nearest to the location first (in
     * stored order without a location). True when the chosen ids or versions changed.
     */
    public synchronized boolean updateGeofences(final Location location) {
        List<GeofenceModel> chosen = new ArrayList<>();
        for (GeofenceModel geofence : GeofenceStorage.getGeofences(context)) {
            if (geofence.isValid() && geofence.getLocation() != null) {
                chosen.add(geofence);
            }
        }
        if (location != null) {
            Collections.sort(chosen, new Comparator<GeofenceModel>() {
                @Override
                public int compare(GeofenceModel a, GeofenceModel b) {
                    return Float.compare(location.distanceTo(a.getLocation()), location.distanceTo(b.getLocation()));
                }
            });
            lastUpdatedLocation = location;
        }
        if (chosen.size() > MAX_TARGETS) {
            chosen = new ArrayList<>(chosen.subList(0, MAX_TARGETS));
        }

        boolean changed = chosen.size() != targets.size();
        for (int i = 0; !changed && i < chosen.size(); i++) {
            changed = !TextUtils.equals(chosen.get(i).getId(), targets.get(i).getId())
                    || chosen.get(i).getVersion() != targets.get(i).getVersion();
        }
        targets = chosen;
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: updateGeofences: targets=" + targets.size() + ", changed=" + changed);
        return changed;
    }

    /** Where the targets were last chosen; null before the first choice with a location. */
    public synchronized Location getLastUpdatedLocation() {
        return lastUpdatedLocation;
    }

    public synchronized List<GeofenceModel> getGeofences() {
        return targets;
    }

    /**
     * Finds the target the fix lies in (within its radius in meters) and makes it current; the
     * geofence current before becomes the last one. True only when a geofence was entered: the
     * fix is in one and the fix before was not in that same one.
     */
    public synchronized boolean checkEnterGeofence(Location location) {
        GeofenceModel found = null;
        for (GeofenceModel geofence : targets) {
            if (location.distanceTo(geofence.getLocation()) <= geofence.getRadius()) {
                found = geofence;
                break;
            }
        }
        lastGeofence = currentGeofence;
        currentGeofence = found;
        return found != null && (lastGeofence == null || !TextUtils.equals(lastGeofence.getId(), found.getId()));
    }

    /** The geofence the device is in; null outside all of them. */
    public synchronized GeofenceModel getCurrentGeofence() {
        return currentGeofence;
    }

    /** The geofence the device was in at the fix before the last check. */
    public synchronized GeofenceModel getLastGeofence() {
        return lastGeofence;
    }

    public synchronized boolean isOnGeofence() {
        return currentGeofence != null;
    }

    /** Geo mode is on while the device is in a geofence the user has not set aside. */
    public synchronized boolean isEnabled() {
        return currentGeofence != null && !currentGeofence.isIgnored();
    }

    /** The target with this id, else the stored geofence with it; null when there is none. */
    public synchronized GeofenceModel getGeofence(String id) {
        for (GeofenceModel geofence : targets) {
            if (TextUtils.equals(geofence.getId(), id)) {
                return geofence;
            }
        }
        return GeofenceStorage.getGeofence(context, id);
    }

    /** The Play services request for the targets: enter, exit and dwell; null without targets. */
    public synchronized GeofencingRequest getGeofencingRequest() {
        if (targets.isEmpty()) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        for (GeofenceModel geofence : targets) {
            geofences.add(new Geofence.Builder()
                    .setRequestId(geofence.getId())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                            | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(LOITERING_DELAY)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        }
        return new GeofencingRequest.Builder().addGeofences(geofences).build();
    }

    @Override
    public synchronized void onEnterGeofence(String id) {
        if (currentGeofence == null || !TextUtils.equals(currentGeofence.getId(), id)) {
            lastGeofence = currentGeofence;
            currentGeofence = getGeofence(id);
        }
    }

    @Override
    public synchronized void onDwellGeofence(String id) {
        onEnterGeofence(id);
    }

    @Override
    public synchronized void onExitGeofence(String id) {
        if (currentGeofence != null && TextUtils.equals(currentGeofence.getId(), id)) {
            lastGeofence = currentGeofence;
            currentGeofence = null;
        }
    }

    @Override
    public void onGeofencesUpdated() {
    }
}
