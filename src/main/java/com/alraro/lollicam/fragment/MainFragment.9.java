package com.alraro.lollicam.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.mopub.mobileads.MoPubView;
import com.alraro.lollicam.AppConfig;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.base.NamedRunnable;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.LowMemoryDialog;
import com.alraro.lollicam.effect.DataStore;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.location.GeocoderIntentService;
import com.alraro.lollicam.location.GeofenceManager;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsNetworkLoader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.notification.NotificationHelper;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.storage.geofence.GeofenceStorage;
import com.alraro.lollicam.task.BackgroundTask;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.EventLogger;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.OverlayView;
import com.alraro.lollicam.view.popup.NoticePopup;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainFragment extends BaseFragment implements CameraController.CameraListener,
        FilterSlotFragment.FilterSlotListener, ItemSlotFragment.ItemSlotListener, CameraFragment.ShutterModeListener,
        LocationService.LocationUpdateListener, LocationService.ConnectionListener, LocationService.GeofenceListener,
        LocationProvider.LocationCallback, ContentsDownloader.DownloadListener, ContentsRemover.RemoveCallback,
        OrientationSensor.OrientationListener, CameraControlLayout.CameraControlListener, GlView.GlViewListener,
        OverlayView.OnGestureActionListener {

    private class MainWorkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            // Threads get a fixed name so work from this factory is identifiable in thread dumps.
            return new Thread(r, "MainWork");
        }
    }

    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + msg.what);
            }
            // Message 6 acts only while recordStartTime is positive, meaning a recording is in
            // progress. Any other message, or 6 with no recording, is only logged.
            if (msg.what == 6 && recordStartTime > 0L) {
                stopVideoRecording(true);
                onMeetingRecordMaxState(false);
                ((MainActivity) activity).setRecordingMode(false);
            }
        }
    }

    public interface Callback {
        void call();
    }

    public class ShutterCountdown extends CountDownTimer {
        private int remaining;

        public ShutterCountdown(long millisInFuture, int count) {
            // The tick interval is 950 ms, slightly under a second, and is fixed regardless of
            // count. How many ticks arrive therefore depends only on millisInFuture and this step,
            // so callers must choose millisInFuture to match count.
            super(millisInFuture, 950L);
            remaining = count;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The post-decrement shows the current value before lowering it, so the first tick
            // displays count itself and each later tick displays one less.
            MainFragment.this.showCountdownText(String.valueOf(remaining--), 1);
            MainFragment.this.controlFragment.onCountdownTick();
            if (SLConfig.isDebug()) {
                SLLog.i(TAG, "Countdown onTick: millisUntilFinished=" + millisUntilFinished);
            }
        }

        @Override
        public void onFinish() {
            // NORMAL shutter mode takes a photo; every other mode takes a video shot. The controls
            // are told the countdown finished after the capture starts.
            if (MainFragment.this.shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                MainFragment.this.captureImage();
            } else {
                MainFragment.this.captureVideoShot();
            }
            MainFragment.this.controlFragment.onCountdownFinish();
        }
    }

    private void unbindLocationService() {
        boolean isLocationServiceRunning = DeviceUtils.isServiceRunning(context, LocationService.class);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "unbindLocationService: serviceRunning=" + isLocationServiceRunning);
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound. The
        // exception is logged and reported, never rethrown.
        if (isLocationServiceRunning) {
            try {
                context.unbindService(locationConnection);
            } catch (IllegalArgumentException e) {
                if (SLConfig.isDebug()) {
                    SLLog.e(TAG, "Illegal Argument Exception occurred. Geo location service is running but fail to unbind the service.");
                }
                if (AppConfig.isCrashReportEnabled()) {
                    Crashlytics.getInstance().core.log("Illegal Argument Exception occurred. Geo location service is running but fail to unbind the service.");
                    Crashlytics.logException(e);
                }
            }
        }
    }

    private void stopLocationService() {
        boolean isLocationServiceRunning = DeviceUtils.isServiceRunning(context, LocationService.class);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "stopLocationService: serviceRunning=" + isLocationServiceRunning);
        }
        if (isLocationServiceRunning) {
            try {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "stopLocationService: unbind first.");
                }
                // The unbind must come first. stopService sits in the same try block, so if
                // unbinding throws, the service is not stopped either.
                context.unbindService(locationConnection);
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "stopLocationService: then stop service.");
                }
                Intent locationServiceIntent = new Intent(context, LocationService.class);
                context.stopService(locationServiceIntent);
            } catch (IllegalArgumentException e) {
                if (SLConfig.isDebug()) {
                    SLLog.e(TAG, "Illegal Argument Exception occurred. Geo location service is running but fail to unbind the service.");
                }
                if (AppConfig.isCrashReportEnabled()) {
                    Crashlytics.getInstance().core.log("Illegal Argument Exception occurred. Geo location service is running but fail to unbind the service.");
                    Crashlytics.logException(e);
                }
            }
        }
    }

    public static final String TAG = MainFragment.class.getSimpleName();

    private final LollicamVideoData videoData = new LollicamVideoData();
    private GlView glView = null;
    private GeocoderResultReceiver geocoderReceiver;

    private CameraControlLayout cameraControlLayout = null;
    private String currentFragmentTag = "";

    private CameraController cameraController;
    private CameraFragment controlFragment;
    private FilterSlotFragment filterSlot;
    private ItemSlotFragment itemSlot;
    private BeautySlotFragment beautySlot;
    private FooterFragment previewFragment;

    private ImageButton captureButton, galleryButton, flashButton, shutterButton;

    private List<ItemData> items = new ArrayList<>();
    private ContentsNetworkLoader contentsLoader;

    private GeofenceManager geofenceManager;
    private LocationService locationService;
    private GeoModeHelper geofenceListener;


    private DataStore effectManager;

    private boolean isCapturing = false;
    private long recordStartTime = 0;
    private BackgroundTask backgroundTask;
    private boolean isEnabled = true;
    private boolean isGeofenceEnabled = false;
    private boolean isAudioOnly = false;
    private boolean isInteracting = false;
    private boolean isCameraReady = false;
    private boolean isPaused = false;
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    private boolean hasAnimation = false;
    private float aspectRatio = CameraController.ASPECT_DEFAULT;
    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;
    private boolean isCapturing3 = false;
    private boolean isPhotoMode = false;

    private float exposureValue = 0;

    private float topBarY = 0;
    private float bottomBarY = 0;

    private int countdownSeconds = 0;
    private boolean isGeoMode = false;
    private boolean isGeoRequested = false;
    private boolean geofenceOpened = false;

    private MoPubView adView;

    private String currentAddress = null;
    private boolean isGeocoding = false;

    private String enteredGeofenceId = "";

    private boolean geofenceIgnored = false;


    /**
     * The beauty and filter slots and the main controls are hidden first, so the item slot is the
     * only panel shown.
     */
    public void showSticker(String str, boolean z) {
        if (isBeautySlotVisible()) {
            hideBeautySlot();
        }
        if (isFilterSlotVisible()) {
            hideFilterSlot();
        }
        this.controlFragment.setControlsVisible(false);
        if (isAlive()) {
            // commitAllowingStateLoss keeps the show from throwing after state has been saved.
            // isAlive guards against a detached fragment.
            getChildFragmentManager().beginTransaction().show(this.itemSlot).commitAllowingStateLoss();
        }
        // This one category id is replaced by a different id before selection. Every other id
        // passes through unchanged.
        if (TextUtils.equals(str, "C000082")) {
            str = "13483070-6884-11e8-bfe0-0d65b8f3906e";
        }
        this.itemSlot.selectCategory(str, z);
    }


    public void onClickGeoButton(View v) {
        if (effectManager != null && geofenceManager != null && geofenceManager.isOnGeofence()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: onClickGeoButton: isOnGeofence");
            }
            final GeofenceModel geofence = geofenceManager.getCurrentGeofence();
            geofenceIgnored = true;
            showGeoImagePopup();
            // The ignored flag is checked so the geofence is persisted as ignored only once. The
            // storage write runs off the UI thread.
            if (!geofence.isIgnored()) {
                geofence.setIgnored(true);
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        GeofenceStorage.markIgnored(context, geofence.getId());
                    }
                });
                if (effectManager.isContentAvailable(geofence.getContentName())) {
                    if (shouldShowGeoSticker()) {
                        itemSlot.setGeoItems(items);
                    } else {
                        itemSlot.clearGeoItems();
                    }
                }
            }
        } else {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: onClickGeoButton: isNotOnGeofence");
            }
        }
        // The geo category is opened whether or not the user is currently inside a geofence.
        applyGeoCategory();
    }


    @Override
    public void onEnterGeofence(final String geofenceId) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onEnterGeofence: geofenceID=" + geofenceId);
        }

        final Runnable action = new Runnable() {
            @Override
            public void run() {
                // Repeated enter events for the geofence already recorded in enteredGeofenceId are
                // dropped. Only an exit, which resets it to "", lets the same id count as a new
                // entry.
                if (!isAlive() || TextUtils.equals(enteredGeofenceId, geofenceId)) {
                    return;
                }
                geofenceIgnored = false;
                // The geo button and entry toast appear only on the bare camera screen, with no
                // preview and no slot open.
                if (!isPreviewShowing() && !isSlotVisible() && ((MainActivity) activity).isCameraScreenVisible()) {
                    if (controlFragment != null) {
                        controlFragment.showGeoButton();
                    }
                    if (geofenceManager != null) {
                        GeofenceModel geofence = geofenceManager.getGeofence(geofenceId);
                        if (geofence != null && isAlive()) {
                            String toastText = getString(R.string.geofence_entered, geofence.getName());
                            showGeofenceToast(toastText);

                            if (geofenceListener != null) {
                                geofenceListener.onGeofenceEntered(geofence);
                            }
                        }
                    }
                }
                // This is recorded even when the screen conditions above blocked the button and
                // toast. A later enter for the same id is then ignored until an exit arrives.
                enteredGeofenceId = geofenceId;
            }
        };
        runOnUiThread(action);
    }

    @Override
    public void onDwellGeofence(String geofenceId) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onDwellGeofence: geofenceID=" + geofenceId);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GeofenceModel geofence = geofenceManager.getGeofence(geofenceId);
                if (geofenceListener != null) {
                    geofenceListener.onGeofenceDwell(geofence);
                }
            }
        });
    }

    @Override
    public void onExitGeofence(String geofenceId) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onExitGeofence: geofenceID=" + geofenceId);
        }

        Runnable event = new Runnable() {
            @Override
            public void run() {
                // The entered id is cleared on every exit. The toast and listener call happen only
                // if the geo button was showing.
                enteredGeofenceId = "";
                if (controlFragment != null && controlFragment.isGeoButtonVisible()) {
                    controlFragment.hideGeoButton();
                    if (isAlive()) {
                        showGeofenceToast(getString(R.string.geofence_exited));
                        if (geofenceListener != null) {
                            geofenceListener.onGeofenceExited();
                        }
                    }
                }
            }
        };
        runOnUiThread(event);
    }

    @Override
    public void onGeofencesUpdated() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onGeofencesUpdated");
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (geofenceListener != null) {
                    geofenceListener.onGeofencesUpdated();
                }
            }
        });
    }

    @Override
    public void onStatusResolution(Status status) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationSettingsResolutionRequired");
        }

        try {
            // The activity's result handling must use the same request code, 1050, to receive the
            // settings outcome.
            status.startResolutionForResult(activity, 1050);
        } catch (IntentSender.SendIntentException e) {
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "geo-mode: onLocationSettingsResolutionRequired: unable to execute request.");
            }
        }
    }

    @Override
    public void onLocationServiceConnected() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationServiceConnectionSuccessful");
        }
        if (geofenceListener != null) {
            geofenceListener.onConnectionSuccessful();
        }
    }

    @Override
    public void onConnectionError(ConnectionResult result) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationServiceConnectionFailed");
        }
        if (geofenceListener != null) {
            geofenceListener.onConnectionFailed();
        }
        // isGeoMode acts as an "already resolving" guard. Both the resolution path and the
        // no-resolution path set it, and nothing here clears it, so later connection errors are
        // only logged.
        if (isGeoMode) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: onLocationServiceConnectionFailed: already attempting to resolve an error.");
            }
        } else if (result.hasResolution()) {
            isGeoMode = true;
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(activity, 1060);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution activity cannot be started, this reconnects directly instead.
                this.locationService.connectGoogleApi();
            }
        } else {
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "geo-mode: onLocationServiceConnectionFailed: error=" + result.getErrorMessage());
            }
            isGeoMode = true;
            this.locationService.connectGoogleApi();
        }

    }

    @Override
    public void onLocationUpdate(final Location location) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationChanged: " + location);
        }
        // Listener callbacks and geocoding always run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (geofenceListener != null) {
                    geofenceListener.onLocationChanged(location);
                }

                startGeocoderIntentService(location);
            }
        });
    }

    private void showGeofenceToast(String text) {
        if (!isPaused) {
            // The toast sits 5 dp above the control fragment's bottom area, or 5 dp above the
            // screen bottom when there is no control fragment. It is skipped while paused.
            int x = DeviceUtils.dpToPx(context, 5.0F);
            int bottomOffset = (controlFragment != null ? controlFragment.getBottomHeight() : 0) + x;
            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, bottomOffset);
            toast.show();
        }
    }

    private void startGeocoderIntentService(Location location) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: startGeocoderIntentService: location=" + location + ", requesting=" + isGeocoding);
        }

        // Only one geocoder request is started at a time. isGeocoding is cleared only when the
        // receiver gets result code 0, so a result with code 1 leaves it set and later locations
        // start no new request.
        if (!isGeocoding && geocoderReceiver != null) {
            isGeocoding = true;
            Intent geocoderIntent = new Intent(context, GeocoderIntentService.class);
            // The receiver travels as a parcelable extra so the service can send its result back
            // here.
            geocoderIntent.putExtra("geocoder_receiver", geocoderReceiver);
            geocoderIntent.putExtra("geo_location", location);
            context.startService(geocoderIntent);
        }
    }

    private void requestGeoApi(String locale) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: requestGeoAPI");
        }
        // This is set before the background request so geocoder results that arrive meanwhile are
        // not treated as first-time requests. It is then overwritten with the outcome, so a failed
        // request leaves it false and a later geocoder result asks again.
        isGeoRequested = true;
        BackgroundExecutor.execute(new NamedRunnable("geo-request") {
            @Override
            protected void doWork() {
                isGeoRequested = contentsLoader.requestGeoData(locale);
                if (isGeoRequested) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "geo-mode: requestGeoAPI: success api request. updateAndRequestGeofenceSetup.");
                    }
                    // Update geofence data.
                    locationService.updateAndRequestGeofenceSetup();
                } else {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "geo-mode: requestGeoAPI: failed api request. stop location service.");
                    }
                    // A failed geo data request stops the location service entirely, not just this
                    // attempt.
                    stopLocationService();
                }
            }
        });
    }

    private void onClickNotification(final String geofenceId) {
        if (effectManager != null && geofenceManager != null) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: onClickNotification");
            }

            final GeofenceModel geofence = geofenceManager.getCurrentGeofence();

            // A notification acts only if the user is still inside that same geofence. Otherwise
            // it reports the geofence as exited.
            if (geofenceManager.isOnGeofence() && TextUtils.equals(geofenceId, geofence.getId())) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "geo-mode: onClickNotification: enter notified geofence.");
                }
                showGeoImagePopup();
                if (!geofence.isIgnored()) {
                    geofence.setIgnored(true);
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            GeofenceStorage.markIgnored(context, geofence.getId());
                        }
                    });
                    if (effectManager.isContentAvailable(geofence.getContentName())) {
                        if (shouldShowGeoSticker()) {
                            itemSlot.setGeoItems(items);
                        } else {
                            itemSlot.clearGeoItems();
                        }
                    }
                }
                applyGeoCategory();
            } else {
                if (isAlive()) {
                    showGeofenceToast(getString(R.string.geofence_exited));
                }
            }
        }
        // The notification is dismissed in every case, including when the managers are null.
        NotificationHelper.dismiss(context);
    }

    private void showGeoImagePopup() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: showGeoImagePopup");
        }

        if (geofenceManager != null) {
            GeofenceModel geofence = geofenceManager.getCurrentGeofence();
            GeofenceModel.Popup popup = geofence.getPopup();
            if (popup != null) {
                boolean geofencePopupVisible = true;

                // The popup appears if it has never been seen, or every time when the geofence
                // requires it.
                if (AppPreferences.getInstance(context).hasSeenGeoPopup() && !geofence.isPopupAlwaysShown()) {
                    geofencePopupVisible = false;
                }

                if (geofencePopupVisible && isAlive()) {
                    WebFragment deeplinkWebView = WebFragment.newInstance(geofence.getId(), popup.getUrl());
                    try {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        // Replacing the root content and adding to the back stack lets Back return
                        // to the camera. IllegalStateException from the transaction is only
                        // logged.
                        transaction.replace(android.R.id.content, deeplinkWebView);
                        transaction.addToBackStack(WebFragment.TAG);
                        transaction.commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        if (SLConfig.isDebug()) {
                            SLLog.e(TAG, "geo-mode: showGeoImagePopup: " + e.getMessage());
                        }
                    }
                } else {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "geo-mode: showGeoImagePopup: do not show");
                    }
                }
            } else {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "geo-mode: showGeoImagePopup: popup is null.");
                }
            }
        }
    }

    public void applyGeoCategory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The geo warning is shown at most once per install, because the preference is set
                // right after the first show.
                if (!AppPreferences.getInstance(context).isGeoWarningShown() && isAlive()) {
                    LowMemoryDialog.newInstance(getString(R.string.geo_sticker_delete_warning), false)
                            .show(activity.getSupportFragmentManager().beginTransaction(), "geoWarning");
                    AppPreferences.getInstance(context).setGeoWarningShown();
                }
                showSticker("geo_category", false);
            }
        });
    }

    private boolean shouldShowGeoSticker() {
        return true;
    }

    /**
     * This returns null, so callers must treat the result as absent.
     */
    public List<ContentItem> getGeoItems() {
        return null;
    }

    @Override
    public void onStopCapture() {
    }

    @Override
    public void onModeChanged(boolean enabled) {
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onAttach");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onDetach");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onDestroyView");
        }
        // The ad view is destroyed with the view hierarchy and nulled, so a repeated call does
        // nothing.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public boolean isCameraActive() {
        if (cameraController != null) {
            return cameraController.isActive();
        }
        return false;
    }

    public RectF getCropRect() {
        // Ratios 0.75 and ASPECT_DEFAULT use the full frame. Any other ratio gets a full-width
        // normalized rect from 0.125 to 0.75 vertically, that is 0.625 of the frame height.
        if (0.75F != aspectRatio && CameraController.ASPECT_DEFAULT != aspectRatio) {
            return new RectF(0.0F, 0.125F, 1.0F, 0.75F);
        }
        return new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    }

    public void updateCameraRatio(CameraRatioType type) {
        if (filterSlot != null) {
            filterSlot.setCameraRatio(type);
        }
    }

    /**
     * Maps recording state codes to names for logging. Unknown codes give "?".
     */
    private String getRecordingStateName(int state) {
        switch (state) {
            case 0:
                return "REC_IDLE";
            case 1:
                return "REC_PREPARING";
            case 2:
                return "REC_RUNNING";
            case 3:
                return "REC_STOPPING";
            case 4:
                return "REC_CANCELING";
            default:
                return "?";
        }
    }

    public void onNewIntent(Intent intent) {
        // Push link extras take precedence. The geofence extra is read only when no link is
        // present.
        if (intent.hasExtra("KeyLink")) {
            final String type = intent.getStringExtra("KeyLinkType");
            final String popupUrl = intent.getStringExtra("KeyLink");
            String imageUrl = intent.getStringExtra("KeyImageLink");
            String msgId = intent.getStringExtra("KeyMsgId");
            String marketUrl = intent.getStringExtra("KeyMarketUrl");
            String popupId = intent.getStringExtra("KeyEvent");
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onNewIntent: popupUrl=" + popupUrl);
            }

            // When no popup should be shown, the link action runs directly, with the type parsed
            // as an int that defaults to 0.
            if (EventLogger.shouldShowPopup(popupId)) {
                NoticePopup noticePopup = new NoticePopup(activity, popupId, type, popupUrl, imageUrl);
                noticePopup.show(activity.getWindow().getDecorView(),
                        new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        });
            } else {
                EventLogger.runLinkAction(activity, "PushClicked", EventLogger.toInt(type, 0), popupUrl, msgId, marketUrl);
            }
        } else if (intent.hasExtra("KeyDisplayGeofence")) {
            currentAddress = intent.getStringExtra("KeyDisplayGeofence");
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onNewIntent: geofenceId=" + currentAddress);
            }
            // geofenceOpened is set only for a non-empty value and is never cleared here.
            if (currentAddress != null && !currentAddress.isEmpty()) {
                geofenceOpened = true;
            }
        }
    }

    public void pauseLocationService() {
        if (locationService != null) {
            locationService.pause();
        }
    }


    @SuppressLint("ParcelCreator")
    private class GeocoderResultReceiver extends ResultReceiver {

        MainFragment fragment;

        protected GeocoderResultReceiver() {
            // With a null handler, onReceiveResult runs on whichever thread sends the result, not
            // on the UI thread.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (resultCode == 1) {
                String resultString = resultData.getString("geocoder_result");

                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "geo-mode: geocoder receiver: result = " + resultString);
                }

                // The first successful geocoder result always triggers the geo API request, with
                // the result string passed as the locale.
                if (!fragment.isGeoRequested) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "geo-mode: geocoder receiver: request geo API (first time)");
                    }
                    fragment.requestGeoApi(resultString);
                } else {
                    String savedLocale = AppPreferences.getInstance(fragment.context).getGeoLocale();
                    // After the first request, a new one is made only when a saved locale exists
                    // and differs from the new result. An empty saved locale means the result is
                    // ignored.
                    if (savedLocale.isEmpty() || savedLocale.equals(resultString)) {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "geo-mode: geocoder receiver: ignore result. (already requested)");
                        }
                    } else {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "geo-mode: geocoder receiver: request geo API (locale changed)");
                        }
                        fragment.requestGeoApi(resultString);
                    }
                }
            } else if (resultCode == 0) {
                // Result code 0 re-enables geocoding for the next location update.
                fragment.isGeocoding = false;
            }
        }
    }
}
