/*
 * Gathers device locations, keeps the stored location and geofence list up to date, and reports
 * geofence transitions to registered listeners. onCreate starts the Google API client; onConnected
 * then requests fused location updates and registers geofences, and when the connection fails or
 * is suspended a second time, LocationManager updates take over. Fixes from every source go
 * through onLocationChanged on BackgroundExecutor: LocationProvider accepts or rejects them,
 * GeofenceManager refreshes its geofences after enough movement, and transitions are detected
 * locally until a Google geofence registration has succeeded. Google-detected transitions come
 * back as a PendingIntent that restarts this service through onStartCommand.
 */
package com.alraro.lollicam.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.base.NamedRunnable;
import com.alraro.lollicam.data.DisplaySchedule;
import com.alraro.lollicam.database.geofence.GeofenceHistory;
import com.alraro.lollicam.storage.geofence.GeofenceStorage;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.location.config.LocationRequestConfig;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.notification.NotificationHelper;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.LocationUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as its own callback for client connection, connection failure, fused location updates and
 * settings results. In-process clients reach it through LocationBinder and register listeners on
 * it.
 */
public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback, LocationListener, LocationProvider.LocationCallback {

  /**
   * Gets the location stored by LocationProvider after it accepts a fix, and the stored location
   * at once on registration if one exists.
   */
  public interface LocationUpdateListener {
    void onLocationUpdated(Location location);
  }

  /**
   * Gets one callback per connection event. onResolutionRequired carries the Status of a settings
   * check that needs user action.
   */
  public interface ConnectionListener {
    void onApiConnected();
    void onApiConnectionFailed(ConnectionResult connectionResult);
    void onResolutionRequired(Status status);
  }

  /**
   * Gets geofence request ids for Google transitions, or the current or last geofence id for
   * transitions found locally.
   */
  public interface GeofenceListener {
    void onEnterGeofence(String id);
    void onDwellGeofence(String id);
    void onExitGeofence(String id);
    void onGeofencesUpdated();
  }

  /**
   * getService hands back the running instance, so a bound client in the same process calls its
   * public methods directly.
   */
  public class LocationBinder extends Binder {

    public LocationService getService() {
      return LocationService.this;
    }
  }

  private static final String TAG = "LocationService";

  private GoogleApiClient apiClient;
  private GeofenceManager geofenceManager;
  private LocationManager androidLocationManager;
  private android.location.LocationListener androidLocationListener;

  private LocationProvider locationProvider;
  private LocationSettingsRequest settingsRequest;

  private final IBinder binder = new LocationBinder();

  /**
   * Holds the first failure that had a message. It is cleared when Google setup succeeds and
   * replayed to connection listeners added later.
   */
  private ConnectionResult connectionResult;

  /**
   * The first failure with a non-null message goes to listeners and sets this flag. Any later
   * failure, or one with a null message, switches to LocationManager updates.
   */
  private boolean connectionFailureHandled = false;
  /**
   * Allows one reconnect after a suspension. The flag is never reset, so every later suspension
   * uses LocationManager updates.
   */
  private boolean reconnectRequested = false;
  /**
   * Copy-on-write lists let background tasks iterate a snapshot while other threads add or remove
   * listeners. They allow duplicates, so a listener added twice is called twice.
   */
  private List<LocationUpdateListener> locationListeners = new CopyOnWriteArrayList<>();
  private List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
  private List<GeofenceListener> geofenceListeners = new CopyOnWriteArrayList<>();

  /**
   * Blocks re-entry into setupGoogleLocationService while that method runs.
   */
  private boolean apiRequesting = false;
  /**
   * Set only by a successful addGeofences result, and never reset to false in this class. While it
   * stays false, onLocationChanged detects transitions itself.
   */
  private boolean geofenceSetUp = false;
  /**
   * True while an addGeofences call is waiting for its result, so overlapping registrations are
   * skipped.
   */
  private boolean geofenceRequesting = false;

  /**
   * Set by handleMockLocation and never cleared. It filters out real fixes and keeps local
   * transition detection on.
   */
  private boolean mockLocationOnly = false;

  /**
   * Treats every result sent to this callback as a location settings result and casts it.
   */
  @Override
  public void onResult(@NonNull Result result) {
    this.onSettingsResult((LocationSettingsResult) result);
  }

  @Override
  public void onCreate() {

    // Debug builds only. The VM policy's penaltyDeath ends the process when a SQLite or closeable
    // object is leaked.
    if (SLConfig.isDebug() && SLConfig.isStrictModeEnabled()) {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
          .detectDiskReads()
          .detectDiskWrites()
          .detectNetwork()   // or .detectAll() for all detectable problems
          .penaltyLog()
          .build());
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
          .detectLeakedSqlLiteObjects()
          .detectLeakedClosableObjects()
          .penaltyLog()
          .penaltyDeath()
          .build());
    }

    super.onCreate();

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onCreate");

    setupServices();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onStartCommand: intent=" + intent);

    handleCommand(intent);

    // After being killed, the service is not recreated with a null intent. A later geofence
    // PendingIntent delivery starts it again.
    return START_NOT_STICKY;
  }

  private void setupServices() {

    // Runs off the main thread, and each field is created only once. The provider has to exist
    // before settingsRequest, which reads its location request, and before the client connects,
    // since onConnected uses it.
    BackgroundExecutor.execute(new NamedRunnable() {
      @Override
      public void runTask() {
        if (locationProvider == null) {
          locationProvider = LocationProvider.getInstance(getApplicationContext());
          locationProvider.setLocationCallback(LocationService.this);
        }

        if (geofenceManager == null) {
          geofenceManager = GeofenceManager.getInstance(getApplicationContext());
          // GeofenceManager joins the listener list, so it hears every enter, dwell and exit it
          // helps detect.
          addGeofenceListener(geofenceManager);
        }

        if (apiClient == null) {
          apiClient = new GoogleApiClient.Builder(LocationService.this)
              .addApi(LocationServices.API)
              .addConnectionCallbacks(LocationService.this)
              .addOnConnectionFailedListener(LocationService.this)
              .build();
        }

        if (settingsRequest == null) {
          LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
          builder.addLocationRequest(locationProvider.getLocationRequest());
          settingsRequest = builder.build();
        }

        apiClient.connect();
      }
    });
  }

  /**
   * Only the geofence transition action is handled, on a background task. A null intent, a null
   * action or any other action does nothing.
   */
  private void handleCommand(final Intent intent) {

    BackgroundExecutor.execute(new NamedRunnable() {
      @Override
      public void runTask() {

        if (intent != null) {
          String action = intent.getAction();

          if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: handleCommand: action=" + action);

          if (action == null) return;

          if (action.equals("com.alraro.lollicam.ACTION_GEOFENCE_TRANSITION")) {
            // Reads the event that the geofencing API put into the intent sent through
            // geofencePendingIntent.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);

            if (event.hasError()) {
              if (SLConfig.isDebug()) SLLog.e(TAG, "geo-mode: handleCommand: Received" +
                  " geofence event with error.");
            } else {
              // Each triggering geofence's request id goes to the matching notify method.
              // Transition codes other than these three are ignored.
              switch (event.getGeofenceTransition()) {
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                  if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: handleCommand: geofence " +
                      "transition [DWELL]");

                  for (Geofence geofence : event.getTriggeringGeofences()) {
                    notifyOnDwellGeofence(geofence.getRequestId());
                  }
                  break;
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                  if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: handleCommand: geofence " +
                      "transition [ENTER]");

                  for (Geofence geofence : event.getTriggeringGeofences()) {
                    notifyOnEnterGeofence(geofence.getRequestId());
                  }
                  break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                  if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: handleCommand: geofence " +
                      "transition [EXIT]");

                  for (Geofence geofence : event.getTriggeringGeofences()) {
                    notifyOnExitGeofence(geofence.getRequestId());
                  }
                  break;
              }
            }
          }
        }
      }
    });
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onBind");

    // The same binder instance is returned for every bind.
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onUnbind");

    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    // A fused update removal and a geofence removal are each done only while the client is
    // connected. The LocationManager removal is always attempted and does nothing if no request
    // was ever made.
    super.onDestroy();

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onDestroy");

    // Both update sources are removed: Google updates while the client is still connected, and
    // the LocationManager listener. Both Google removals need a connected client, so they must run
    // before disconnect().
    if (isGoogleApiConnected()) {
      removeGoogleLocationUpdate();
    }
    removeAndroidLocationUpdate();

    if (geofenceSetUp) {
      removeGeofencesSetup();
    }

    if (apiClient != null) {
      apiClient.disconnect();
    }
  }

  @Override
  public void onConnected(Bundle bundle) {

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onConnected");

    // Each new connection, including one after a suspension, registers location updates and
    // geofences again.
    setupGoogleLocationService();
  }

  /**
   * Example: on the first suspension, reconnectRequested is false, so the client reconnects and
   * the flag becomes true. On the second suspension, LocationManager updates start, and fused
   * updates may also resume if the reconnect succeeded.
   */
  @Override
  public void onConnectionSuspended(int cause) {

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onConnectionSuspended. flag=" + cause);

    if (!reconnectRequested) {
      apiClient.connect();
      reconnectRequested = true;
    } else {
      requestAndroidLocationUpdate();
    }
  }

  /**
   * Example: the first failure with a message is stored and sent to listeners, which may resolve
   * it and call connectGoogleApi. If that retry fails too, the handled flag sends it to the else
   * branch and LocationManager updates start.
   */
  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onConnectionFailed. msg=" + connectionResult.getErrorMessage());

    if (!connectionFailureHandled && connectionResult.getErrorMessage() != null) {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onConnectionFailed: try to resolve an error" +
          " and try to reconnect.");

      this.connectionResult = connectionResult;

      notifyConnectionFailed(connectionResult);
      connectionFailureHandled = true;
    } else {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onConnectionFailed: failed twice." +
          " using android location instead google api.1");

      requestAndroidLocationUpdate();
    }

  }

  /**
   * Only RESOLUTION_REQUIRED reaches listeners; success and unavailable changes are only logged.
   * The Status goes along because it can start the settings resolution.
   */
  public void onSettingsResult(@NonNull LocationSettingsResult locationSettingsResult) {
    final Status status = locationSettingsResult.getStatus();
    switch (status.getStatusCode()) {
      case LocationSettingsStatusCodes.SUCCESS:
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onResult: Success");

        break;
      case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onResult: Resolution Required");

        notifySettingsStatus(status);
        break;
      case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onResult: Settings Change Unavailable");

        break;
    }
  }

  /**
   * Every source calls this method: fused updates, the last known location, LocationManager and
   * mock fixes. Each call queues a background task, so the caller returns at once.
   */
  @Override
  public void onLocationChanged(final Location location) {

    BackgroundExecutor.execute(new NamedRunnable() {
      @Override
      public void runTask() {

        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onLocationChanged");

        // Real fixes are dropped only when mock mode is on here and the mock-location preference
        // is also set. With the preference off, mock mode lets every fix through.
        if (mockLocationOnly && AppPreferences.getInstance(getApplicationContext()).isGeoModeMockLocation() && !LocationUtils.isMockLocation(location)) {

          if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onLocationChanged: ignore real location (mock location only mode)");

          return;
        }

        // Nothing below runs unless LocationProvider accepts the fix. Listeners get the provider's
        // stored location, while geofence checks use the raw fix.
        if (locationProvider.updateLocation(location, mockLocationOnly)) {
          if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onLocationChanged: update location");

          Location newLocation = locationProvider.getLocation();
          notifyLocationListeners(newLocation);

          Location previousLocation = geofenceManager.getLastUpdatedLocation();
          boolean background = DeviceUtils.isBackground(getApplicationContext());
          // Example: with a background update distance of 500, a fix 200 from the last geofence
          // refresh location skips the refresh, and one 600 away triggers it. With no earlier
          // refresh location, it always refreshes.
          if (previousLocation == null || LocationUtils.isDistanceOver(location, previousLocation, locationProvider.getRequestConfig().getGeofenceUpdateDistance(background))) {
            if (geofenceManager.updateGeofences(location)) {
              if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onLocationChanged: update geofences");

              if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onLocationChanged: request geofence setup.");

              // A refresh that reports true is registered again with Google before listeners hear
              // about the update. The registration is skipped while it is disconnected or a
              // request is pending.
              requestGeofencesSetup();

              notifyGeofencesUpdated();
            }
          }

          if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onLocationChanged: geofenceConnected " + geofenceSetUp);

          // Without working geofence API (or with mock locations), transitions are detected here.
          if (!geofenceSetUp || mockLocationOnly) {
            // An exit is reported only when no entry was found and the geofence is gone. Example:
            // the last geofence was A and the current one is null, so exit A is sent.
            if (geofenceManager.checkEnterGeofence(location)) {
              if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: geofence transition [enter]");

              final GeofenceModel currentGeofence = geofenceManager.getCurrentGeofence();
              notifyOnEnterGeofence(currentGeofence.getId());
            } else {
              final GeofenceModel currentGeofence = geofenceManager.getCurrentGeofence();
              final GeofenceModel lastGeofence = geofenceManager.getLastGeofence();

              if (lastGeofence != null && currentGeofence == null) {
                if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: geofence transition [exit]");

                notifyOnExitGeofence(lastGeofence.getId());
              }
            }
          }
        }
      }
    });
  }

  /**
   * Runs from onConnected. Updates register first, and geofence setup follows only if they
   * succeed. connectionResult is cleared before listeners hear the connected state. The guard flag
   * is cleared on every exit.
   */
  public void setupGoogleLocationService() {
    //request location and geofence update..

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: setupGoogleLocationAndGeofenceService: apiRequesting=" + apiRequesting);

    if (!apiRequesting) {
      apiRequesting = true;

      if (requestGoogleLocationUpdate()) {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: setupGoogleLocationAndGeofenceService: request geofence setup.");

        requestGeofencesSetup();

        connectionResult = null;

        notifyConnectionListenersConnected();
      } else {
        if (SLConfig.isDebug()) SLLog.e(TAG, "geo-mode: setupGoogleLocationAndGeofenceService: google location update failed. ");
      }
    }

    apiRequesting = false;
  }

  /**
   * False before setupServices has built the client on its background task.
   */
  public boolean isGoogleApiConnected() {
    return (apiClient != null) && apiClient.isConnected();
  }

  /**
   * Does nothing while the client is missing, connecting or already connected. A successful
   * connect leads back to onConnected.
   */
  public void connectGoogleApi() {
    if (apiClient != null && !apiClient.isConnecting() && !apiClient.isConnected()) {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: connectGoogleApi");

      apiClient.connect();
    }
  }

  /**
   * A late listener gets the current state at once, and a stored failure wins over the connected
   * state. While the client is still connecting, it waits for the notify methods. The result is
   * List.add, which is true for this list.
   */
  public boolean addConnectionListener(ConnectionListener listener) {

    //If connection listener is registered later then google connection, it will case no google connection.
    //In this case, notify the connection status immediately.
    if (connectionResult != null) {
      listener.onApiConnectionFailed(connectionResult);
    } else if (isGoogleApiConnected()) {
      listener.onApiConnected();
    }

    return connectionListeners.add(listener);
  }

  public boolean removeConnectionListener(ConnectionListener listener) {
    return connectionListeners.remove(listener);
  }

  private void notifyConnectionListenersConnected() {
    for (ConnectionListener listener : connectionListeners) {
      listener.onApiConnected();
    }
  }

  private void notifySettingsStatus(Status status) {
    for (ConnectionListener listener : connectionListeners) {
      listener.onResolutionRequired(status);
    }
  }

  private void notifyConnectionFailed(ConnectionResult connectionResult) {
    for (ConnectionListener listener : connectionListeners) {
      listener.onApiConnectionFailed(connectionResult);
    }
  }

  /**
   * Replays the stored location, if LocationProvider exists and has one, before registering the
   * listener.
   */
  public boolean addLocationListener(LocationUpdateListener listener) {

    if (locationProvider != null) {
      Location location = locationProvider.getLocation();

      if (location != null) {
        listener.onLocationUpdated(location);
      }
    }

    return locationListeners.add(listener);
  }

  public boolean removeLocationListener(LocationUpdateListener listener) {
    return locationListeners.remove(listener);
  }

  private void notifyLocationListeners(Location location) {
    for (LocationUpdateListener listener : locationListeners) {
      listener.onLocationUpdated(location);
    }
  }

  /**
   * Unlike the other add methods, this one replays nothing. Only later transitions reach the
   * listener.
   */
  public boolean addGeofenceListener(GeofenceListener listener) {
    return geofenceListeners.add(listener);
  }

  public boolean removeGeofenceListener(GeofenceListener listener) {
    return geofenceListeners.remove(listener);
  }

  /**
   * The id is looked up in GeofenceStorage and the model is used right away, so the geofence has
   * to be stored. If the geo-mode policy is on and the geofence has a schedule that is not
   * displayable now, the whole event is dropped: no history, listeners or analytics.
   */
  private void notifyOnEnterGeofence(String id) {
    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: notifyOnEnterGeofence: id=" + id);

    final GeofenceModel geofenceModel = GeofenceStorage.getGeofence(getApplicationContext(), id);
    final DisplaySchedule schedule = geofenceModel.getDisplayTime();
    if (AppPreferences.getInstance(getApplicationContext()).isGeoModePolicy() && schedule != null) {
      if (!schedule.isDisplayable()) {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: notifyOnEnterGeofence: exclude geofence=" + geofenceModel.getId());
        return;
      }
    }

    GeofenceHistory.addHistory(getApplicationContext(), id);

    // User notifications happen only in the background with notifications enabled, and only when
    // the policy is off or the geofence has started. Listeners and analytics run in the foreground
    // too.
    if (DeviceUtils.isBackground(getApplicationContext()) && AppPreferences.getInstance(getApplicationContext()).isNotificationUse()) {

      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: notifyOnEnterGeofence: on background");

      if (!AppPreferences.getInstance(getApplicationContext()).isGeoModePolicy() || geofenceModel.isStarted()) {
        // Screen on: before Lollipop, a plain notification plus the heads-up activity; from
        // Lollipop, a heads-up notification. Screen off: a notification plus the popup activity.
        if (DeviceUtils.isScreenOn(getApplicationContext())) {

          if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

            if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: notifyOnEnterGeofence: send banner notification (lower than lollipop)");

            NotificationHelper.sendNotification(getApplicationContext(), id, geofenceModel.getMessage());
            showHeadsUpNotification(geofenceModel);
          } else {

            if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: notifyOnEnterGeofence: send banner notification. fence=" + geofenceModel.getTitle());

            NotificationHelper.sendHeadsUpNotification(getApplicationContext(), id, geofenceModel.getMessage());
          }
        } else {

          if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: notifyOnEnterGeofence: send popup notification. fence=" + geofenceModel.getTitle());

          NotificationHelper.sendNotification(getApplicationContext(), id, geofenceModel.getMessage());
          showPopupNotification(geofenceModel);
        }
        // Marks the geofence notified after whichever notification path ran.
        GeofenceStorage.setNotified(getApplicationContext(), id);
      }
    } else {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: notifyOnEnterGeofence: on foreground");
    }

    for (GeofenceListener listener : geofenceListeners) {
      listener.onEnterGeofence(id);
    }

    Analytics.sendEvent("Geo", "Geofence_Enter", id);
  }

  /**
   * The activity is named by explicit component strings. FLAG_ACTIVITY_NEW_TASK is needed to start
   * an activity from a service context, and MULTIPLE_TASK allows a new task on each entry.
   */
  private void showHeadsUpNotification(GeofenceModel geofenceModel) {

    Intent intent = new Intent();
    intent.setClassName("com.alraro.lollicam", "com.alraro.lollicam.activity.PushHeadsUpActivity");

    intent.putExtra("KeyText", geofenceModel.getMessage());
    intent.putExtra("KeyImage", geofenceModel.getThumbnailUrl());
    intent.putExtra("KeyGeofence", geofenceModel.getId());

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    startActivity(intent);
  }

  /**
   * CLEAR_TOP finishes any activities above an existing instance of the popup in its task, so the
   * new message goes there.
   */
  private void showPopupNotification(GeofenceModel geofenceModel) {
    Intent intent = new Intent();
    intent.setClassName("com.alraro.lollicam", "com.alraro.lollicam.activity.GeoPopupActivity");

    intent.putExtra("KeyMessage", geofenceModel.getMessage());
    intent.putExtra("KeyGeofence", geofenceModel.getId());

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  /**
   * A dwell only informs listeners. It writes no history, sends no notification and records no
   * analytics.
   */
  private void notifyOnDwellGeofence(String id) {
    for (GeofenceListener listener : geofenceListeners) {
      listener.onDwellGeofence(id);
    }
  }

  /**
   * Listeners are told first, then an exit analytics event is sent with the same id.
   */
  private void notifyOnExitGeofence(String id) {
    for (GeofenceListener listener : geofenceListeners) {
      listener.onExitGeofence(id);
    }

    Analytics.sendEvent("Geo", "Geofence_Exit", id);
  }

  private void notifyGeofencesUpdated() {
    for (GeofenceListener listener : geofenceListeners) {
      listener.onGeofencesUpdated();
    }
  }

  /**
   * Returns true only when connected and the update request raised no SecurityException. If the
   * provider has no location yet, the last fused location is fed to onLocationChanged at once.
   */
  public boolean requestGoogleLocationUpdate() {
    if (isGoogleApiConnected()) {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: requestGoogleLocationUpdate");

      try {
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
            locationProvider.getLocationRequest(), this);

        if (locationProvider.getLocation() == null) {
          Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

          if (location != null) {
            SLLog.d(TAG, "geo-mode: requestGoogleLocationUpdate: getLastLocation=" + location);
            onLocationChanged(location);
          }
        }

        return true;
      } catch (SecurityException e) {
        if (SLConfig.isDebug()) SLLog.e(TAG, "geo-mode: requestGoogleLocationUpdate: " +
            "SecurityException occurred.");
        return false;
      }
    }
    return false;
  }

  /**
   * Removal needs a connected client and uses this service as the listener key.
   */
  public void removeGoogleLocationUpdate() {
    if (isGoogleApiConnected()) {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: removeGoogleLocationUpdate");

      LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }
  }

  private void requestAndroidLocationUpdate() {

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: requestAndroidLocationUpdate");

    // The listener of an earlier call is removed before a new one registers and replaces the
    // field, so only the newest one stays registered.
    removeAndroidLocationUpdate();
    androidLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    // Forwards LocationManager fixes into onLocationChanged, so they go through the same filters
    // as fused updates.
    androidLocationListener = new android.location.LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onLocationChanged(native) location=" + location);

        LocationService.this.onLocationChanged(location);
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {

      }

      @Override
      public void onProviderEnabled(String provider) {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onProviderEnabled: provider=" + provider);
      }

      @Override
      public void onProviderDisabled(String provider) {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: onProviderDisabled: provider=" + provider);
      }
    };

    // The foreground or background state is read once here. Later state changes keep the minimum
    // time and GPS choice made at this point.
    boolean background = DeviceUtils.isBackground(getApplicationContext());
    try {
      LocationRequestConfig config = locationProvider.getRequestConfig();

      // Network updates are requested when the device has that provider, GPS only if the config
      // allows it for the current foreground or background state. Both use a 1 m minimum
      // distance. IllegalArgumentException covers a GPS provider missing on the device.
      if (androidLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
        androidLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, config.getMinTime(background), 1.0f, androidLocationListener);
      }

      if (config.useGps(background)) {
        androidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, config.getMinTime(background), 1.0f, androidLocationListener);
      }
    } catch (SecurityException e) {
      if (SLConfig.isDebug()) SLLog.e(TAG, "geo-mode: requestAndroidLocationUpdate: " +
          "SecurityException occurred.");
    } catch (IllegalArgumentException e) {
      if (SLConfig.isDebug()) SLLog.e(TAG, "geo-mode: requestAndroidLocationUpdate: " +
          "IllegalArgumentException occurred.");
    }
  }

  /**
   * Uses the listener in the field, so it removes only the most recent registration.
   */
  private void removeAndroidLocationUpdate() {
    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: removeAndroidLocationUpdate");

    try {
      if (androidLocationManager != null) {
        androidLocationManager.removeUpdates(androidLocationListener);
      }
    } catch (SecurityException e) {
      if (SLConfig.isDebug()) SLLog.e(TAG, "geo-mode: removeAndroidLocationUpdate: " +
          "SecurityException occurred.");
    }
  }

  /**
   * Registers only when GeofenceManager has a request, the client is connected and no registration
   * is pending. Every path that sets geofenceRequesting clears it again: success, failure or
   * SecurityException.
   */
  public void requestGeofencesSetup() {
    final GeofencingRequest geofencingRequest = geofenceManager.getGeofencingRequest();

    if (geofencingRequest != null && isGoogleApiConnected() && !geofenceRequesting) {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: requestGeofencesSetup: " + geofencingRequest);

      geofenceRequesting = true;
      try {
        // The callback alone decides geofenceSetUp, so local detection goes on until Google
        // confirms a registration.
        LocationServices.GeofencingApi.addGeofences(apiClient, geofencingRequest, geofencePendingIntent()).setResultCallback(new ResultCallback() {
          @Override
          public void onResult(@NonNull Result result) {
            handleStatus((Status)result);
          }

          public void handleStatus(@NonNull Status status) {
            if (status.isSuccess()) {
              if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: requestGeofencesSetup: setup successful");

              geofenceSetUp = true;
              geofenceRequesting = false;
            } else {
              if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: requestGeofencesSetup: setup failed");

              geofenceRequesting = false;
            }
          }
        });
      } catch (SecurityException e) {
        if (SLConfig.isDebug()) SLLog.e(TAG, "geo-mode: requestGeofenceSetup: SecurityException occurred.");

        geofenceRequesting = false;
      }
    } else if (!isGoogleApiConnected()) {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: requestGeofencesSetup: location service is not connected.");
    } else {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: requestGeofencesSetup: already requested.");
    }
  }

  public void removeGeofencesSetup() {
    if (isGoogleApiConnected()) {
      if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: removeGeofencesSetup");

      // Passes a PendingIntent equal to the one used when adding, so the registered geofences are
      // matched.
      LocationServices.GeofencingApi.removeGeofences(apiClient, geofencePendingIntent());
    }
  }

  /**
   * Every call builds an intent with the same action and request code 0. The PendingIntents are
   * therefore equal, and FLAG_UPDATE_CURRENT only refreshes the extras. On delivery, the action
   * routes to handleCommand.
   */
  private PendingIntent geofencePendingIntent() {
    Intent intent = new Intent("com.alraro.lollicam.ACTION_GEOFENCE_TRANSITION");
    return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Switches this service into mock mode for good, then sends the fix through the normal pipeline.
   */
  public void handleMockLocation(Location mockLocation) {
    mockLocationOnly = true;

    onLocationChanged(mockLocation);
  }

  /**
   * Refreshes with the stored location, which may be null before any fix, and registers again only
   * if the refresh reports true. If it reports false and the geofence list is empty, stopSelf is
   * called, and onDestroy removes updates once no client is still bound.
   */
  public void updateAndRequestGeofenceSetup() {

    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: updateAndRequestGeofenceSetup");

    if (geofenceManager.updateGeofences(locationProvider.getLocation())) {
      requestGeofencesSetup();
    } else {

      if (geofenceManager.getGeofences().isEmpty()) {
        if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: updateAndRequestGeofenceSetup: empty geofence targets. stop location service.");
        stopSelf();
      }
    }
  }
}
