package com.alraro.lollicam.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.Toast;
import com.mopub.mobileads.MoPubView;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.dialog.CloseAdDialog;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.InteractionDialog;
import com.alraro.lollicam.dialog.LowMemoryDialog;
import com.alraro.lollicam.dialog.ProgressDialog;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsNetworkLoader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.task.BackgroundTask;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.gesture.GestureHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainFragment extends BaseFragment implements CameraController.CameraListener,
        FilterSlotFragment.FilterSlotListener, ItemSlotFragment.ItemSlotListener,
        CameraFragment.ShutterModeListener, LocationService.GeofenceListener,
        LocationService.LocationUpdateListener, LocationService.ConnectionListener,
        LocationProvider.LocationCallback, ContentsDownloader.DownloadListener,
        ContentsRemover.RemoveCallback, OrientationSensor.OrientationListener,
        CameraControlLayout.CameraControlListener, GlView.GlViewListener,
        GestureHandler.OnGestureActionListener {

    public static final String TAG;

    private SlotManager cameraInfo;
    private ItemSlotFragment itemSlot;
    private FilterSlotFragment filterSlot;
    private BeautySlotFragment beautySlot;
    private DoodlingTextFragment doodlingFragment;
    private CameraFragment controlFragment;
    private FooterFragment previewFragment;
    private MoPubView adView;
    private CloseAdDialog adLoader;

    private boolean adsEnabled;

    private int recordingStatus = 0;

    private ProgressDialog meetingHelper;

    private CameraController cameraController;

    private ArrayList<CircleProgressBar.Progress> progressList;
    private String pendingPath = null;
    private final LollicamVideoData videoData = new LollicamVideoData();
    private GlView glView = null;
    private CameraControlLayout cameraControlLayout = null;
    private ImageButton shutterButton;
    private ImageButton flashButton;
    private OrientationSensor orientationSensor = null;
    private String currentFragmentTag = "";
    private LocationService locationService;

    private BackgroundTask backgroundTask;
    private final MessageHandler messageHandler = new MessageHandler();

    private List<ItemData> items = new ArrayList<>();

    private boolean isCapturing = false;
    private boolean isCapturing2 = false;

    private boolean isBusy = false;
    private boolean isAudioOnly = false;

    private boolean isInteracting = false;

    private boolean initialized = false;
    private ImageButton captureButton;

    /**
     * True between onStart and onStop. Dialogs posted from the worker thread check it so they are
     * not shown after the fragment has stopped.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    private boolean isLoading = false;
    private boolean isNoInteraction = false;
    private boolean hasAnimation = false;

    private float aspectRatio = CameraController.DEFAULT_ASPECT_RATIO;

    private ContentsDownloader cameraModel;
    private ContentsRemover beautyModel;
    private ContentsNetworkLoader contentsLoader;

    private String intentAction = Intent.ACTION_MAIN;
    private Uri outputUri = null;

    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;

    private int captureCount = 0;

    private InteractionDialog clipManager = new InteractionDialog();

    private float exposureValue = 0;
    private float topBarY = 0.0f;

    /**
     * A single worker thread runs the cache cleanup and preference tasks one at a time, in the
     * order they are submitted.
     */
    private Executor workExecutor = Executors.newSingleThreadExecutor(new MainWorkThreadFactory());

    private boolean isGeoMode = false;
    private boolean geofenceOpened = false;
    private String currentAddress = null;

    /**
     * Created during fragment construction, so the handler runs on that thread's looper. onPause
     * removes all of its pending messages.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) SLLog.d(TAG, "handleMessage " + msg.what);
            switch(msg.what) {
                // Message 6 stops recording only if recording has started (recordStartTime > 0),
                // then clears the max-duration state in both the fragment and the activity.
                case 6:
                    if (recordStartTime > 0) {
                        stopVideoRecording(true);
                        onMeetingRecordMaxState(false);
                        ((MainActivity) activity).setRecordingState(false);
                    }
                    break;
            }
        }
    }

    public interface ActionCallback {
        void onAction();
    }

    // shows the remaining count every tick and shoots when it runs out
    public class ShutterCountDown extends CountDownTimer {
        private int count;

        public ShutterCountDown(long millisInFuture, int count) {
            // Ticks are spaced 950 ms apart. count is shown and then decremented on each tick, so
            // the first number displayed equals the count passed in.
            super(millisInFuture, 950L);
            this.count = count;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            showMessage(String.valueOf(count--), 1);
            controlFragment.updateCountdown();
            if (SLConfig.isDebug()) SLLog.i(TAG, "Countdown onTick: millisUntilFinished=" + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // NORMAL mode takes a still picture; every other shutter mode captures an animation.
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                capturePicture();
            } else {
                captureAnimation();
            }
            controlFragment.finishCountdown();
        }
    }

    private class MainWorkThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread workT = new Thread(r, "MainWork");
            return workT;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SLConfig.isDebug()) SLLog.d(TAG, "onActivityCreated " + savedInstanceState + "\n" + itemSlot + "\n" + filterSlot);

        // After recreation from saved state none of the setup runs and initialized stays false.
        // onResume, onPause and onDestroy then skip their camera and view work.
        if (savedInstanceState != null) {
            return;
        }
        // Slot fragments are looked up first, so restoreSelectedItem can apply the stored filter
        // strength to filterSlot.
        findSlotFragments(savedInstanceState);
        restoreSelectedItem();

        // After a version change the bundled assets are copied before initialize(true) runs;
        // otherwise initialize(false) runs directly.
        if (AppPreferences.getInstance(context).isVersionChanged()) {
            prepareBundles();
        } else {
            initialize(false);
        }

        pendingPath = FileUtils.getRootPath();

        // The Messenger picking flag is cleared on every launch and set again below only when the
        // app-link extras ask for compose or reply.
        AppPreferences.getInstance(context).setFbMessengerPicking(false);

        Intent intent = activity.getIntent();
        if (intent != null) {
            if (intent.getAction() != null && (intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE) || intent.getAction().equals(MediaStore.ACTION_VIDEO_CAPTURE))) {
                intentAction = intent.getAction();

                // The output URI is only read for image capture; a video capture intent keeps
                // outputUri null.
                if (intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                }
            } else {
                intentAction = Intent.ACTION_MAIN;
                currentAddress = intent.getStringExtra("KeyDisplayGeofence");
                if (currentAddress != null && !currentAddress.isEmpty()) {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "onClickGeofenceNotification: on main.");
                    geofenceOpened = true;
                } else {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "onClickGeofenceNotification: on main but null...");
                }
            }

            Bundle applinkData = intent.getBundleExtra("al_applink_data");
            if (applinkData != null) {
                Bundle extras = applinkData.getBundle("extras");
                if (extras != null) {
                    boolean bCompose = extras.getBoolean("com.facebook.orca.extra.IS_COMPOSE", false);
                    boolean bReply = extras.getBoolean("com.facebook.orca.extra.IS_REPLY", false);
                    String threadToken = extras.getString("com.facebook.orca.extra.THREAD_TOKEN");
                    if (bCompose || bReply) {
                        if (SLConfig.isDebug()) SLLog.i("forMessenger", "action pick from fb messenger (intent)");
                        AppPreferences.getInstance(context).setFbMessengerPicking(true);
                        AppPreferences.getInstance(context).setFbMessengerThreadToken(threadToken);
                    }
                }
            }
        }

        if (SLConfig.isDebug()) {
            SLLog.e(TAG, "initialize app measurement");
        }


        // The tutorial flags are loaded before checkLaunchState, which runs right after.
        isLoading = AppPreferences.getInstance(context).isTutorial4CameraShown();
        isNoInteraction = AppPreferences.getInstance(context).isTutorial4PhotoShown();
        hasAnimation = AppPreferences.getInstance(context).isTutorial4VideoShown();

        checkLaunchState();

        // The ad view and close-ad dialog are built at most once.
        if (adsEnabled && adView == null) {
            adView = new MoPubView(activity);
            adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            adView.loadAd();

            adLoader = new CloseAdDialog.Builder(activity)
                    .setAdView(adView)
                    .setListener(new CloseAdDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    })
                    .build();
        }

        // Set last. The lifecycle methods below treat false as "nothing to start or release".
        initialized = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        busy.set(true);
        postInteractionTimeout("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelInteractionTimeout("onStop");
        busy.set(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (SLConfig.isDebug()) SLLog.d(TAG, "onResume");
        if (!initialized) {
            return;
        }

        // A leftover interaction dialog is dismissed and the GL view reset before the preview
        // resumes.
        if (clipManager != null && (clipManager.isVisible() || clipManager.isAdded())) {
            clipManager.dismiss();
            glView.resetView();
        }

        glView.onResume();
        glView.setPreviewArea(getPreviewRect(), aspectRatio);
        // Cache deletion and effect clearing run off the UI thread. The dialogs are posted back
        // and shown only if the fragment is still active.
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFiles(FileUtils.getCacheDir(context), false);
                clearEffects();

                // Low memory takes precedence; the low-battery dialog is only considered when
                // memory is sufficient and the level is 5 or below.
                if (!DeviceUtils.hasEnoughMemory((Context) context)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActive()) {
                                showFinishDialog(getString(R.string.msg_low_memory));
                            }
                        }
                    });
                } else if (DeviceUtils.getBatteryLevel(context) <= 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (busy.get() && isActive()) {
                                LowMemoryDialog.newInstance(getString(R.string.msg_low_battery), false)
                                        .show(activity.getSupportFragmentManager(), "FinishDialog");
                            }
                        }
                    });
                }
            }
        });

        isAudioOnly = false;

        orientationSensor.enable();

        // The camera UI is restored only when no preview is showing.
        if (previewFragment == null || !previewFragment.isVisible()) {
            showCameraUI(false);
            if (((MainActivity) activity).isMainScreen()) {
                updateToDisplayItem(false);
            } else {
                if (SLConfig.isDebug()) SLLog.d(TAG, "is not main");
            }
        }
        // Cleared on resume and set on pause; showCameraErrorDialog shows nothing while it is
        // true.
        isInteracting = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (SLConfig.isDebug()) SLLog.d(TAG, "onPause");
        if (!initialized) {
            return;
        }
        // Applied items are dropped on pause, so the camera comes back without them.
        if(cameraInfo != null) {
            if(cameraInfo.getItemCount() > 0) {
                updateToDisplayItem(false);
                resetItems();
                controlFragment.setItemApplied(false);
                controlFragment.refreshItemButton();
            }
        }

        orientationSensor.disable();

        // Recording stops before the handler queue is cleared, and a queued max-duration stop is
        // discarded rather than run after pause.
        stopVideoRecording(true);
        messageHandler.removeCallbacksAndMessages(null);

        // The camera stop and GL pause run together under the controller's lock.
        synchronized (cameraController) {
            cameraController.stop();
            glView.onPause();
        }

        // Video data is saved after recording has been stopped.
        AppPreferences.getInstance(context).saveVideoData(videoData);

        Analytics.getInstance(context).flush();

        if (controlFragment != null) {
            controlFragment.onHostPause();
        }

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFiles(FileUtils.getCacheDir(context), false);
            }
        });

        isInteracting = true;
    }

    @Override
    public void onDestroy() {
        if (SLConfig.isDebug()) SLLog.d(TAG, "onDestroy");

        super.onDestroy();

        // Current items are reset even when the fragment was never initialized; the releases below
        // only run when it was.
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppPreferences.getInstance(context).resetCurrentItems();
            }
        });

        if (!initialized) {
            return;
        }

        glView.release();
        cameraController.release();

        unbindLocationService();
    }

    private boolean isBeautyVisible() {
        return beautySlot != null && beautySlot.isVisible();
    }

    private boolean isFilterVisible() {
        return filterSlot != null && filterSlot.isVisible();
    }

    public void handleBack() {

        if (activity == null) {
            return;
        }

        // The names of the top entries on the child and the activity back stacks are read first.
        // They decide whether a web page fragment gets popped, and both are logged.
        int backCount = getChildFragmentManager().getBackStackEntryCount();
        String childTag = "";
        if (backCount > 0) {
            childTag = getChildFragmentManager().getBackStackEntryAt(backCount - 1).getName();
        }
        backCount = activity.getSupportFragmentManager().getBackStackEntryCount();
        String parentTag = "";
        if (backCount > 0) {
            parentTag = activity.getSupportFragmentManager().getBackStackEntryAt(backCount - 1).getName();
        }
        if (SLConfig.isDebug()) SLLog.d(TAG, "back stack fragment tag=" + childTag + " " + parentTag);


        // Back presses are handled in a fixed priority order: preview, web pages, beauty slot,
        // doodling, filter slot, item slot, recorded clips, applied items, then leaving the app.
        // Moving a branch changes what a single press closes.
        if (getChildFragmentManager().findFragmentByTag("PreviewFragment") != null) {
            if (previewFragment != null && previewFragment.hasPopup()) {
                previewFragment.hidePopup();
            } else {
                if (previewFragment instanceof VideoPreviewFragment) {
                    ((VideoPreviewFragment) previewFragment).close();
                    glView.restartPreview();
                } else if (previewFragment instanceof PhotoPreviewFragment) {
                    ((PhotoPreviewFragment) previewFragment).close();
                    glView.restartPreview();
                }
            }
        } else if (parentTag != null && (parentTag.equals("NoticeWebViewFragment") || parentTag.equals(WebFragment.TAG) || parentTag.equals("EventWebViewFragment") || parentTag.equals(EventFragment.TAG) || parentTag.equals("WebViewFragment"))) {
            activity.getSupportFragmentManager().popBackStack();
        } else if (isBeautyVisible()) {
            resetRecordingUi();
        } else if (doodlingFragment != null && doodlingFragment.isVisible()) {
            doodlingFragment.close();
        } else if (filterSlot != null && !filterSlot.isHidden() && !filterSlot.isAnimating()) {

            // An open strength bar is closed first; a second press then hides the whole filter
            // slot.
            if (filterSlot.isStrengthBarShown()) {
                filterSlot.hideStrengthBar();
            } else {
                hideFilterSlot();
            }
        } else if (itemSlot != null && !itemSlot.isHidden() && !itemSlot.isAnimating()) {
            clearAll();
        } else if (videoData.getClipCount() > 0) {
            // A clip is only removed when the control fragment allows it; otherwise the press does
            // nothing.
            if (controlFragment.canRemoveClip()) {
                removeClip(false);
            }
        } else if (cameraInfo != null && cameraInfo.getItemCount() > 0) {
            resetItems();
            updateToDisplayItem(false);
            controlFragment.setItemApplied(false);
            controlFragment.refreshItemButton();
        } else {
            // Back is ignored while the background task is still running, so the app cannot be
            // left in the middle of that work.
            if (backgroundTask != null && !backgroundTask.isDone()) {
                if (SLConfig.isDebug()) SLLog.d(TAG, "cancel finish during unzip");
                return;
            }
            // When the close-ad dialog exists, back shows it instead of exiting; its dismiss
            // listener finishes the activity.
            if (adLoader != null) {
                adLoader.show();
            } else {
                // Exiting takes two presses. The first sets the flag and shows a toast, and a
                // second press within 2000 ms finishes the activity.
                if (isCapturing) {
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    isCapturing = true;

                    if (activity != null) {
                        Toast.makeText(activity, R.string.msg_close_app, Toast.LENGTH_SHORT).show();
                    }
                    // The no-argument Handler posts to the looper of the thread calling
                    // handleBack, and it clears the flag after 2 * 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isCapturing = false;
                        }
                    }, 2 * 1000);
                }
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }

        if (itemSlot != null && itemSlot.isVisible()) {
            return false;
        }

        // startTracking is needed for the system to deliver onKeyLongPress. The flag is set only
        // on the first down event (repeat count 0), not on auto-repeats.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (previewFragment == null || !previewFragment.isVisible())) {
            event.startTracking();

            if (event.getRepeatCount() == 0) {
                isCapturing2 = true;
            }

            return true;
        }

        // Returning false while a preview is showing leaves the volume key to its default
        // handling.
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }

        if (itemSlot != null && itemSlot.isVisible()) {
            return false;
        }

        // A short press reaches here with the flag still set and starts a countdown capture. After
        // a long press the flag was cleared, so key-up only stops the key-driven recording.
        if (isCapturing2) {
            if (isBeautyVisible()) {
                resetRecordingUi();
            }

            hideFilterSlot();
            startCountAndCapture();
            isCapturing2 = false;
        } else {
            if (isBusy) {
                if (controlFragment != null) {
                    controlFragment.stopKeyRecording();
                }
                isBusy = false;
            }
        }

        return true;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }

        if (itemSlot != null && itemSlot.isVisible()) {
            return false;
        }

        // Recording starts only when recordingStatus is 0. Clearing isCapturing2 afterwards in all
        // cases keeps the following key-up from also taking a photo.
        if (recordingStatus == 0) {
            if (isBeautyVisible()) {
                resetRecordingUi();
            }

            hideFilterSlot();

            if (controlFragment != null) {
                controlFragment.startKeyRecording();
            }

            isBusy = true;
        }

        isCapturing2 = false;
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1040:
                // Request 1040 resets the tutorial only on result code -200.
                if (resultCode == -200) {
                    resetTutorial();
                }
                break;
            case 1025:
                break;
            case 1030:
                // For request 1030 the result is handed back to the calling app and the activity
                // finishes.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
                break;
            case 1060:
                // Geo mode is cleared whatever the result; location updates are requested only on
                // OK.
                isGeoMode = false;
                if (resultCode == Activity.RESULT_OK && locationService != null) {
                    locationService.requestLocationUpdates();
                }
                break;
            case 1050:
                if (resultCode == Activity.RESULT_OK) {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: location settings result ok");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: location settings result canceled");
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                break;
            default:
                break;
        }
    }

    private void prepareBundles() {
        // unzip files from assets

        String bundleRoot = FileUtils.getRootPath() + "/.bundles";

        // Old model files are deleted before the assets are copied again.
        FileUtils.deleteFile(bundleRoot + "/model.bin");
        FileUtils.deleteFile(bundleRoot + "/haarcascade_frontalface_alt2.xml");

        if (!AppPreferences.getInstance(context).isEmptyWatermarkDeleted()) {
            FileUtils.deleteEmptyWatermark(context);
        }

        // One 4096-byte buffer is shared by all asset copies.
        byte[] data = new byte[4096];
        try {
            if (AppPreferences.getInstance(context).isVersionChanged()) {
                FileUtils.copyAsset(context, "shape_mesh.dat", bundleRoot + "/shape_mesh.dat", data);
                FileUtils.copyAsset(context, "jun11_68_converted.dat", bundleRoot + "/jun11_68_converted.dat", data);
                FileUtils.copyAsset(context, "jun12_mouth_converted.dat", bundleRoot + "/jun12_mouth_converted.dat", data);
                FileUtils.copyAsset(context, "jun8_eye_converted.dat", bundleRoot + "/jun8_eye_converted.dat", data);
                FileUtils.copyAsset(context, "meanface.jpg", bundleRoot + "/meanface.jpg", data);
                FileUtils.copyAsset(context, "mask_light_60_14.dat", bundleRoot + "/mask_light_60_14.dat", data);
                FileUtils.copyAsset(context, "ergo.dat", bundleRoot + "/ergo.dat", data);
            }
        } catch (Exception e) {
            if (SLConfig.isDebug()) SLLog.e(TAG, "unZipFile=>" + e.getMessage(), e);
        }

        try {
            FileUtils.prepareWatermarkDir(context);
            boolean unzipRes = FileUtils.unzipAsset(context, "watermark.zip");
            if (SLConfig.isDebug()) {
                if (unzipRes) {
                    SLLog.d(TAG, "unzip bundle watermark success.");
                } else {
                    SLLog.e(TAG, "unzip bundle watermark failed.");
                }
            }

            String original = context.getFilesDir().getAbsolutePath() + "/.bundles/images";
            FileUtils.copyAsset(context, "original.png", original + "/original.png", data);

            // The stored version is updated only if the watermark unzip and image copy get here
            // without an exception.
            AppPreferences.updateVersion(DeviceUtils.getAppVersion(context));
        } catch (Exception e) {
            e.printStackTrace();
            if (SLConfig.isDebug()) SLLog.e(TAG, "" + e.getMessage());
        }
        // initialize(true) runs even if the copies above failed.
        initialize(true);
    }

    private void showCameraErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is shown only while started and not paused. It cannot be cancelled,
                // and OK finishes the activity.
                if (busy.get()) {
                    if (!isInteracting) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.dial_dead_camera_title));
                        builder.setMessage(R.string.dial_dead_camera_message);
                        builder.show();
                    }
                }
            }
        });
    }

    public void resetTutorial() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "resetTutorial");
        }
        isLoading = false;
        hasAnimation = false;
        isNoInteraction = false;
        ((MainActivity) activity).setMode(MainActivity.MODE_TUTORIAL);
    }

    public void restoreSelectedItem() {
        StickerInfo item = AppPreferences.getInstance(context).getSelectedInfo();
        if (item != null) {
            selectFilter(item, false);
            int strength = AppPreferences.getInstance(context).getFilterStrength(item.id);

            if (filterSlot != null) {
                filterSlot.setStrength(strength);
            }
        }
    }

    public String getProjectId() {
        // Returns null when there is no slot manager or it has no last info.
        if (cameraInfo != null && cameraInfo.getLastInfo() != null) {
            return cameraInfo.getLastInfo().id;
        }
        return null;
    }

    public SlotManager getProject() {
        return cameraInfo;
    }

    private void hidePreview(boolean movePrevious) {
        if (SLConfig.isDebug())
            SLLog.d(TAG, "hidePreview " + movePrevious);

        if (previewFragment != null) {
            String ext = previewFragment.getMimeType();
            // && binds tighter than ||, so this matches a video preview or any preview in GIF
            // mode.
            if (ext != null && ext.equals("video/mp4") || shutterMode == LollicamConstant.ShutterMode.GIF) {
                // In GIF mode the captured frames are dropped once any were taken, so the next GIF
                // starts empty.
                if (shutterMode == LollicamConstant.ShutterMode.GIF && captureCount > 0) {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "clear data for gif");
                    captureCount = 0;
                    videoData.clear(); // make clear for gif captured files
                }

                videoData.setSaveType(LollicamVideoData.SaveType.NONE);

                // movePrevious clears the data and steps back in the control UI; otherwise the
                // control UI only resets after the preview.
                if (movePrevious) {
                    clearData();
                    controlFragment.moveToPrevious();
                } else {
                    controlFragment.resetAfterPreview();
                }


                comebackFromVideoPreview();
            } else {
                // Any other preview type is saved rather than discarded.
                saveContents(false);
            }
        }
        // Runs on every call, even when no preview fragment exists.
        handleGeofence();
    }


}
