/*
 * Runs the app's main camera screen. It owns the camera controller, the GL preview view, the
 * orientation sensor, the media recorder and the slot manager, and routes touches, keys and
 * gestures to them. Lifecycle callbacks build these parts in onCreateView and onActivityCreated,
 * then stop and restart the camera through onPause, onResume and setUserVisibleHint. A shot goes
 * from startCountAndCapture or the volume keys through the countdown into captureImage,
 * captureVideoShot or startVideoRecording, comes back through the CameraListener and GlView
 * callbacks into a photo or video preview child fragment, and leaves through hidePreview,
 * saveContents or clearAsFirst. Filter, sticker, beauty and doodling panels are hidden child
 * fragments shown one at a time, and a bound location service drives geofence prompts and the geo
 * sticker category, with view work posted to the UI thread and disk work queued on a single-thread
 * executor.
 */
package com.alraro.lollicam.fragment;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.mopub.mobileads.MoPubView;
import com.alraro.lollicam.AppConfig;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.dialog.CloseAdDialog;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.InteractionDialog;
import com.alraro.lollicam.dialog.ProgressDialog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.location.AddressResolver;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.media.MediaRecorder;
import com.alraro.lollicam.models.FloatingButton;
import com.alraro.lollicam.models.FloatingButtonGroup;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsNetworkLoader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.store.DataStore;
import com.alraro.lollicam.task.BackgroundTask;
import com.alraro.lollicam.utils.ScreenInfo;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.CameraRatioViewGroup;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.OverlayHoleView;
import com.alraro.lollicam.view.gesture.GestureHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.category.DefaultCategory;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.dialog.LowMemoryDialog;
import com.alraro.lollicam.tutorial.FilterTutorialManager;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.FileUtils;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.dialog.ConfirmDialog;
import com.alraro.lollicam.dialog.ConfirmDialogFragment;
import com.alraro.lollicam.models.Notice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.store.ItemStore;
import com.alraro.lollicam.utils.AnimationUtils2;
import com.alraro.lollicam.utils.NetworkUtils;
import android.os.Looper;
import android.support.v4.app.Fragment;
import com.alraro.lollicam.data.SlotManager.SlotItemData;
import com.alraro.lollicam.location.GeofenceManager;
import com.alraro.lollicam.models.GeofenceModel;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.CameraInfo;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import com.crashlytics.android.Crashlytics;
import com.alraro.lollicam.base.NamedRunnable;
import java.util.Calendar;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import com.alraro.lollicam.data.ItemSlot;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Display;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import com.alraro.lollicam.analytics.PartnerAnalytics;
import com.alraro.lollicam.contents.ContentsManager;
import com.alraro.lollicam.dialog.MarketingDialogFragment;
import com.alraro.lollicam.task.PhotoSaveTask;
import com.alraro.lollicam.task.SavingAsyncTask;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.alraro.lollicam.dialog.OkDialogFragment;
import com.alraro.lollicam.dialog.YesNoDialogFragment;
import com.alraro.lollicam.floating.FloatingButtonStorage;
import com.alraro.lollicam.models.FloatingButtonConfig;
import com.alraro.lollicam.utils.LinkActions;
import java.util.HashSet;
import java.util.Set;
import android.annotation.SuppressLint;
import android.content.IntentSender;
import android.location.Location;
import android.os.ResultReceiver;
import android.widget.PopupWindow;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.alraro.lollicam.location.GeocoderIntentService;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.notification.NotificationHelper;
import com.alraro.lollicam.storage.geofence.GeofenceStorage;
import com.alraro.lollicam.view.popup.NoticePopup;

/**
 * The screen's controller for the camera, the panels, content downloads, location, orientation and
 * gestures. Many of these listener callbacks hop to the UI thread through runOnUiThread or
 * uiHandler before they touch views, and the fields below are the state those callbacks share.
 */
public class MainFragment extends BaseFragment implements CameraController.CameraListener, FilterSlotFragment.FilterSlotListener,
    ItemSlotFragment.ItemSlotListener, CameraFragment.ShutterModeListener, LocationService.LocationUpdateListener,
    LocationService.ConnectionListener, LocationService.GeofenceListener, LocationProvider.LocationCallback,
    ContentsDownloader.DownloadListener, ContentsRemover.RemoveCallback, OrientationSensor.OrientationListener,
    CameraControlLayout.CameraControlListener, GlView.GlViewListener, GestureHandler.OnGestureActionListener {
    public static final String TAG = "MainFragment";

    private TextView animText;
    /**
     * Holds the selected sticker slots, the doodling selection and the last chosen filter.
     * updateToDisplayItemInternal reads it to decide what the GL view draws.
     */
    private SlotManager slotManager;
    /**
     * Queue for filter and sticker downloads. onDownloadFinished receives each result, and enqueue
     * returns whether an item was accepted.
     */
    private ContentsDownloader contentsDownloader;
    private ContentsRemover contentsRemover;
    /**
     * Fetches categories, floating buttons and geo stickers from the network. It is built with
     * contentsDownloader, so both share one download queue.
     */
    private ContentsNetworkLoader contentsLoader;
    private MoPubView adView;
    private boolean adsEnabled;
    private LocationService locationService;
    private GeoModeHelper geoModeHelper;
    private LocationProvider locationProvider;
    private AddressResolver addressResolver;
    private GeocoderResultReceiver geocoderReceiver;
    private OverlayHoleView overlayHoleView;
    private ImageView previewImage;
    private ImagePipeline imagePipeline;
    private FrameLayout overlayContainer;
    private View topBar;
    private View bottomBar;
    private RelativeLayout buttonLayout;
    private ImageButton settingButton;
    private View flipButton;
    private ImageButton flashButton;
    private ImageButton timerButton;
    private ImageButton ratioButton;
    private CameraFragment controlFragment;
    /**
     * Per-clip progress segments returned by controlFragment.stopRecording. getTotalProgress sums
     * their lengths against the 15000 ms cap, and the video preview receives them under
     * KeyProgress.
     */
    private ArrayList<CircleProgressBar.Progress> progressList;
    private int captureState = 0;
    private String currentKey = null;
    /**
     * The current shot's clips, orientation, location, paths, label and save type, carried from
     * capture into the preview fragments. clearData resets it and onPause saves it to preferences.
     */
    private final LollicamVideoData videoData = new LollicamVideoData();

    /**
     * Bound to the looper of the thread that constructs the fragment. Runnables that touch views
     * are posted here, and updateToDisplayItem posts here when called from another thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Index into R.array.timer_array. setTimerIcon advances it and startCountAndCapture reads the
     * number of seconds stored at it.
     */
    private int timerIndex = 0;
    /**
     * Non-null only while a shutter countdown runs. The gesture handlers return early while it is
     * set, and cancelCountdown clears it.
     */
    private ShutterCountdownTimer countdownTimer = null;
    /**
     * Sticker categories as last given to the item slot. Its indices are the category rows stored
     * in slots, which isGeoCategory and onDoodlingTextSaved rely on.
     */
    private List<ItemData> items = new ArrayList<>();
    private boolean mLevel = false;
    private boolean mCapture = false;
    private boolean mPreviewCapture = false;
    /**
     * Wall-clock start of the clip being recorded, or 0 when none is. stopVideoRecording,
     * MessageHandler and stopRecordingIfStarted act only when it is above 0.
     */
    private long recordStartTime = 0L;
    /**
     * False after setUserVisibleHint paused the camera for a hidden page, so returning to the page
     * resumes the camera only once.
     */
    private boolean isCameraEnabled = true;
    private boolean mOpenCloseMosaic = true;
    private boolean stopOnMaxState = false;
    private boolean mUpdateDisplayIgnore = false;
    /**
     * True between onPause and the end of the next onResume. The interaction timeout, the camera
     * error dialog and the geofence toast check it.
     */
    private boolean isPaused = false;
    private boolean userIntentHandled = false;
    private boolean isSavedInstanceState = false;
    /**
     * Tracks onStart to onStop. Posted runnables read it before they show dialogs or commit
     * fragment transactions.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private boolean backgroundIgnored = false;
    private boolean videoTutorialShown = false;
    private boolean isAnim = false;
    /**
     * One of DEFAULT_ASPECT_RATIO, 0.75 or 1.0. updateRatioButton, getCameraRatio and getCropRect
     * compare it with == against these exact constants, so it must only be assigned from them.
     */
    private float aspectRatio = CameraController.DEFAULT_ASPECT_RATIO;
    /**
     * ACTION_MAIN, unless the activity was launched for an image or video capture intent. The
     * capture paths then return early or hand results back to the caller.
     */
    private String intentAction = Intent.ACTION_MAIN;
    /**
     * EXTRA_OUTPUT of an image capture intent. onSavedPicture writes there only when the path lies
     * outside the app's data directory.
     */
    private Uri outputUri = null;
    private boolean intentFlag = false;
    /**
     * Chosen by the camera fragment through onShutterModeChanged. NORMAL takes photos, GIF takes a
     * burst of frames, and the modes decide the recording length limits.
     */
    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;
    private int loopCount = 0;
    private long loopStartTime = 0L;
    /**
     * Shown after the idle timeout; its confirm runnable restarts the camera.
     */
    private InteractionDialog noInteractionDialog = new InteractionDialog();
    /**
     * True when preferences had counted no execution yet. reloadItemLists then moves the remote
     * default filter to the front and queues the first filter downloads.
     */
    private boolean isFirstRun = false;
    private boolean mOpenCloseCollage = false;
    private float ZOOM_DRAG_LEVEL = 0.0f;
    /**
     * barHeight, bottomRatioHeight and ratio3To4Height are set in onCreateView from the screen
     * size; topBarY and bottomBarY are the target positions chosen by animateRatioView.
     */
    private int barHeight = 0;
    private int bottomRatioHeight = 0;
    private float topBarY = 0.0f;
    private float bottomBarY = 0.0f;
    private int ratio3To4Height = 0;
    /**
     * The last trigger hint toast, kept so that onTriggerEvent can cancel it when no trigger bit
     * is set.
     */
    private Toast triggerToast = null;
    /**
     * Built only when ads are enabled. While it exists, a back press at the root shows it instead
     * of the double-press exit.
     */
    private CloseAdDialog closeAdDialog;

    /**
     * What of the message that stops a recording at its maximum length; MessageHandler acts only
     * on this value.
     */
    private static final int MSG_TIMER = 6;
    /**
     * A single worker named MainWork, so cache deletions and other queued tasks run one at a time
     * in submission order.
     */
    private Executor workExecutor = Executors.newSingleThreadExecutor(new MainWorkThreadFactory());

    /**
     * Connection to LocationService, bound in onActivityCreated with BIND_AUTO_CREATE and released
     * by unbindLocationService or stopLocationService.
     */
    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: locationService connected.");
            }

            // Listeners are registered only once the binder arrives. Until then locationService is
            // null, and geoModeHelper is handed the service here if it already exists.
            locationService = ((LocationService.LocationBinder) service).getService();
            locationService.addConnectionListener(MainFragment.this);
            locationService.addLocationListener(MainFragment.this);
            locationService.addGeofenceListener(MainFragment.this);

            if (geoModeHelper != null) {
                geoModeHelper.setLocationService(locationService);
            }
        }

        // Removes the three listeners that onServiceConnected added. The locationService field
        // keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: locationService disconnected.");
            }
            locationService.removeConnectionListener(MainFragment.this);
            locationService.removeLocationListener(MainFragment.this);
            locationService.removeGeofenceListener(MainFragment.this);
        }
    };

    /**
     * Set while a Play services connection error is being resolved. onActivityResult clears it
     * when request 1060 returns.
     */
    private boolean isResolvingError = false;
    /**
     * Set when a geofence notification id arrives by intent. reloadItemLists acts on it once the
     * categories are loaded, then clears it.
     */
    private boolean geofenceNotificationPending = false;
    private boolean mGeofenceEntered = false;
    /**
     * Geofence id from the notification intent extra KeyDisplayGeofence, handed to
     * onClickNotification.
     */
    private String displayGeofenceId = null;
    /**
     * Set when the user opens the geo category from the button. handleGeofence then stops
     * re-showing the geofence prompt, and a new geofence entry clears it.
     */
    private boolean geofenceIgnored = false;
    /**
     * Id of the geofence last entered, or an empty string after an exit. onEnterGeofence ignores a
     * second entry with the same id.
     */
    private String enteredGeofenceId = "";
    private boolean mGeoInactive = false;

    /**
     * noticeLock guards reads of the update and notice models from preferences, and floatingLock
     * guards the two floating-button maps.
     */
    private Object noticeLock = new Object();
    private Object floatingLock = new Object();

    /**
     * Idle time in milliseconds before the no-interaction dialog appears.
     */
    private final int interactionTimeoutMs = AppConfig.getInteractionTimeout();
    /**
     * True while the no-interaction dialog awaits confirmation. postInteractionTimeout does
     * nothing until the confirm runnable or onResume clears it.
     */
    private boolean isConfirming = false;
    /**
     * Fires after interactionTimeoutMs with no touch. A showing preview just cancels the timer.
     * Otherwise, while the fragment is not paused, is alive and is on the camera screen, the
     * camera stops and noInteractionDialog appears; its confirm runnable restarts the camera,
     * clears isConfirming and arms the timer again.
     */
    private Runnable interactionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPreviewShowing()) {
                cancelInteractionTimeout("interactionTimoutRunnable");
                return;
            }

            if (noInteractionDialog != null && !isPaused && isAlive()
                    && ((MainActivity) activity).isCameraScreen()) {
                // The preview stops before the dialog is shown and starts again only from
                // confirmRunnable.
                pauseCamera();

                Runnable confirmRunnable = new Runnable() {
                    @Override
                    public void run() {
                        resumeCamera();
                        isConfirming = false;
                        postInteractionTimeout("confirmRunnable");
                    }
                };

                // From here until confirmRunnable runs, no new timeout can be scheduled.
                isConfirming = true;

                if (isAlive()) {
                    noInteractionDialog.setConfirmRunnable(confirmRunnable);
                    noInteractionDialog.show(getChildFragmentManager().beginTransaction(), "noInteractionDialog");
                }
            }
        }
    };

    /**
     * True for two seconds after the first back press at the root. A second press inside that
     * window finishes the activity.
     */
    private boolean exitPending = false;

    /**
     * VIDEO while clips record and GIF during a burst. Set at the start of each capture path.
     */
    private LollicamVideoData.SaveType saveType;

    /**
     * UI half of starting preview playback, posted by runnableStartVideo after the GL view has
     * started. It repeats the cancel test because clips or the preview may be gone by the time it
     * runs. In capture mode, or when canStartRecording holds, the GL view shows the capture
     * preview; otherwise the GL view is hidden.
     */
    private Runnable runnableStartVideoUI = new Runnable() {
        @Override
        public void run() {
            boolean previewCapture = glView.isCaptureMode() || canStartRecording();

            if (!previewCapture && (videoData.getClipCount() == 0 || !isPreviewShowing())) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "runnableStartVideoUI cancel " + videoData.getClipCount() + " " + isPreviewShowing());
                }
                return;
            }

            if (previewFragment != null) {
                previewFragment.onPreviewShown();
            }

            if (previewCapture) {
                glView.showCapturePreview(true);
            } else {
                glView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Posted by startVideoPreview. It moves the GL playback start onto BackgroundExecutor, then
     * posts runnableStartVideoUI back to the UI thread.
     */
    private Runnable runnableStartVideo = new Runnable() {
        @Override
        public void run() {
            // The GL preview video is started off the main thread, and the UI half is then posted
            // back to uiHandler.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean previewCapture = glView.isCaptureMode() || canStartRecording();

                    // Nothing starts unless a capture preview is possible, or there are recorded
                    // clips and a preview is showing. Any UI half already queued is removed as
                    // well.
                    if (!previewCapture && (videoData.getClipCount() == 0 || !isPreviewShowing())) {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "runnableStartVideo cancel " + videoData.getClipCount() + " " + isPreviewShowing());
                        }
                        uiHandler.removeCallbacks(runnableStartVideoUI);
                        return;
                    }

                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "startPreviewVideo " + previewCapture + " " + videoData.getClipCount());
                    }

                    // Camera frames stop rendering before the recorded clips play on the same GL
                    // view.
                    glView.setCameraRendering(false);
                    glView.startPreviewVideo(videoData.getClipCount(), videoData.getOrientation(), previewCapture);
                    // Removing before posting keeps at most one UI half pending.
                    uiHandler.removeCallbacks(runnableStartVideoUI);
                    uiHandler.post(runnableStartVideoUI);
                }
            });
        }
    };

    /**
     * Bitmaps released by recycleBitmaps under a lock on this list.
     */
    private ArrayList<Bitmap> bitmapCache = new ArrayList<>();

    /**
     * Floating buttons and groups keyed by id, rebuilt together by updateFloatingModels under
     * floatingLock.
     */
    private Map<String, FloatingButton> floatingEffectModels = new HashMap<>();
    private Map<String, FloatingButtonGroup> floatingGroupModels = new HashMap<>();

    private FilterSlotFragment filterSlot;
    private BeautySlotFragment beautySlot;
    /**
     * The current photo or video preview child fragment, added with the tag PreviewFragment.
     * isPreviewShowing asks the fragment manager rather than this field, and showCameraUI removes
     * the fragment without clearing the field.
     */
    private FooterFragment previewFragment;

    /**
     * Shutter countdown. Each tick shows remain as large text, then decrements it, so the first
     * tick shows the full number of seconds. onFinish takes a photo in NORMAL mode or starts a GIF
     * burst in other modes, then resets the shutter control.
     */
    public class ShutterCountdownTimer extends CountDownTimer {
        private int remain;

        // ticks slightly faster than one second so the last tick is not skipped
        public ShutterCountdownTimer(long futureTime, int remain) {
            super(futureTime, 950L);
            this.remain = remain;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            MainFragment.this.showText(String.valueOf(remain--), 1);

            controlFragment.animateShutterTimer();

            if (SLConfig.isDebug()) {
                SLLog.v(TAG, "Countdown onTick: millisUntilFinished=" + millisUntilFinished);
            }
        }

        @Override
        public void onFinish() {
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                MainFragment.this.captureImage();
            } else {
                MainFragment.this.captureVideoShot();
            }
            controlFragment.onShutterReset();
        }
    }

    /**
     * One-shot action; showCapturePreview runs it when the shrink animation ends.
     */
    public interface Callback {
        void onAction();
    }

    private BackgroundTask backgroundTask;

    /**
     * Handles MSG_TIMER, sent by onRecordStateChanged once stopOnMaxState is set and the GL view
     * reports its maximum state. If a clip is still recording, it stops it at once, merges the
     * clips into the preview and clears the activity's recording state.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + msg.what);
            }
            switch (msg.what) {
                case MSG_TIMER:
                    if (recordStartTime > 0L) {
                        stopVideoRecording(true);
                        onRecordMaxReached(false);
                        ((MainActivity) activity).setRecordingState(false);
                    }
                    break;
            }
        }
    }

    /**
     * Names the worker thread MainWork for the single-thread workExecutor.
     */
    private class MainWorkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "MainWork");
        }
    }

    /**
     * onPause removes all of its callbacks and messages, so a pending MSG_TIMER does not outlive
     * the pause.
     */
    private final MessageHandler messageHandler = new MessageHandler();

    private View changeCameraView;

    /**
     * GL surface that renders the camera with filters and stickers, captures stills, records clips
     * and plays them back.
     */
    private GlView glView = null;
    private CameraRatioViewGroup cameraRatioLayout = null;
    private CameraControlLayout cameraControlLayout = null;

    private DataStore dataStore;
    private ItemSlotFragment itemSlot;

    private OrientationSensor orientationSensor = null;

    /**
     * Also used as a lock by resumeCamera and onPause, so starting and stopping the preview do not
     * interleave.
     */
    private CameraController cameraController;

    /**
     * Replaced on each startProgressDialog, so stopProgressDialog dismisses only the most recent
     * one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Started for audio-only clips; stopVideoRecording calls finish on the work thread and removes
     * the clip if that returns false.
     */
    private MediaRecorder mediaRecorder = null;

    public boolean isDoodlingShowing() {
        return doodlingFragment != null && doodlingFragment.isVisible();
    }

    private DoodlingTextFragment doodlingFragment;

    /**
     * Empty at first, then CameraFragment.TAG or PreviewFragment. showCameraUI and the two preview
     * builders check it, so each switch happens only from the other state.
     */
    private String currentFragmentTag = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onConfigurationChanged");
        }
    }

    /**
     * A closed panel gives page swiping back to the activity; an opened one leaves swiping as it
     * is.
     */
    @Override
    public void onPanelVisibilityChanged(boolean visible) {
        if (!visible) {
            ((MainActivity) activity).setSwipeEnabled(true);
        }
    }

    /**
     * Pager visibility hook. When the page becomes visible while resumed, the camera is restarted
     * if this method had stopped it, the idle timer is armed and any entered geofence is shown
     * again. When it is hidden, a resumed fragment stops the camera and marks it disabled, and the
     * idle timer is cancelled either way.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setUserVisibleHint " + isVisibleToUser + " " + isResumed());
        }
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setUserVisibleHint " + cameraController + " " + glView);
        }
        if (isVisibleToUser && isResumed()) {
            if (!isCameraEnabled) {
                resumeCamera();
                isCameraEnabled = true;
                updateToDisplayItem(false);
            }
            postInteractionTimeout("setUserVisibleHint");
            handleGeofence();
        } else {
            if (isResumed()) {
                pauseCamera();
                isCameraEnabled = false;
            }
            cancelInteractionTimeout("setUserVisibleHint");
        }
    }

    /**
     * Restarts the idle timer unless the dialog is awaiting confirmation. Removing first leaves at
     * most one pending runnable, so each call pushes the deadline out by the full interval; from
     * only appears in the log.
     */
    private void postInteractionTimeout(String from) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "postInteractionTimeOut " + from + " " + isConfirming);
        }
        if (!isConfirming) {
            uiHandler.removeCallbacks(interactionTimeoutRunnable);
            uiHandler.postDelayed(interactionTimeoutRunnable, interactionTimeoutMs);
        }
    }

    /**
     * Drops any pending idle timeout; from is only logged.
     */
    private void cancelInteractionTimeout(String from) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "cancelInteractionTimeOut " + from);
        }
        uiHandler.removeCallbacks(interactionTimeoutRunnable);
    }

    /**
     * True while a child fragment tagged PreviewFragment is registered with the child fragment
     * manager.
     */
    public boolean isPreviewShowing() {
        return getChildFragmentManager().findFragmentByTag("PreviewFragment") != null;
    }

    /**
     * Falls back to the item_fragment_height dimension before the item slot exists.
     */
    public int getItemSlotHeight() {
        if (itemSlot != null) {
            return itemSlot.getSlotHeight();
        }
        return (int) getResources().getDimension(R.dimen.item_fragment_height);
    }

    /**
     * Non-cancelable, so it stays until stopProgressDialog; onDownloadFinished and the landing
     * page path pair with it.
     */
    public void startProgressDialog() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "startProgressDialog " + mProgressDialog);
        }
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Safe to call when nothing is showing; that case only logs.
     */
    public void stopProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "stopProgressDialog " + mProgressDialog);
            }
        } else if (SLConfig.isDebug()) {
            SLLog.d(TAG, "stopProgressDialog failed " + mProgressDialog);
        }
    }

    /**
     * Stops the camera preview and pauses GL rendering; either part is skipped while its object is
     * null.
     */
    public void pauseCamera() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "pauseCamera");
        }
        if (cameraController != null) {
            cameraController.stopPreview();
        }
        if (glView != null) {
            glView.pausePreview();
        }
    }

    /**
     * Reattaches the camera to the GL view's surface texture before starting the preview, inside
     * the controller lock that onPause also takes. Returns at once before the controller exists.
     */
    public void resumeCamera() {
        if (cameraController == null) {
            return;
        }
        synchronized (cameraController) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "resumeCamera");
            }
            if (cameraController != null) {
                cameraController.setSurfaceTexture(glView.getCameraSurfaceTexture());
                cameraController.startPreview();
            }
            if (glView != null) {
                glView.resumePreview();
                glView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forwarded by the host for every touch. Down and up events restart the idle timer on the
     * camera screen, or cancel it elsewhere or under a preview. Then, while resumed, it decides
     * page swiping: any open panel blocks it, a touch on the camera controls goes to
     * controlFragment, a showing preview receives the event, and otherwise swiping is allowed.
     */
    public void dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "dispatchTouchEvent");
            }
            if (activity != null) {
                if (!isPreviewShowing() && ((MainActivity) activity).isCameraScreen()) {
                    postInteractionTimeout("dispatchTouchEvent");
                } else {
                    cancelInteractionTimeout("dispatchTouchEvent");
                }
            }
        }
        if (isResumed()) {
            // && binds tighter than ||, so each panel is tested as its own null-and-visible pair.
            if (doodlingFragment != null && doodlingFragment.isVisible() || itemSlot != null && itemSlot.isVisible()
                    || filterSlot != null && filterSlot.isVisible() || isBeautyVisible()) {
                ((MainActivity) activity).setSwipeEnabled(false);
            } else if (controlFragment != null) {
                if (cameraControlLayout != null && cameraControlLayout.isControlTouched()) {
                    ((MainActivity) activity).setSwipeEnabled(false);
                    controlFragment.handleTouchEvent(event);
                } else if (isPreviewShowing()) {
                    ((MainActivity) activity).setSwipeEnabled(false);
                    previewFragment.deliverTouchEvent(event);
                } else {
                    ((MainActivity) activity).setSwipeEnabled(true);
                }
            }
        } else if (SLConfig.isDebug()) {
            SLLog.d(TAG, "is not resumed");
        }
    }

    /**
     * Reads the ad flag and first-run state before any view exists, so onActivityCreated and
     * reloadItemLists can use them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsEnabled = AppPreferences.getInstance(context).isAdEnabled();

        // The first run (no execution counted yet) turns on isFirstRun.
        if (AppPreferences.getInstance(context).getExecutionCount() == 0) {
            isFirstRun = true;
        }

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onCreate " + isFirstRun + " " + savedInstanceState);
        }
    }

    /**
     * Inflates the screen and builds the per-view helpers: the content downloader, remover and
     * network loader, the GL view, the camera controller, the control layout, the orientation
     * sensor, the media recorder and the slot manager. It then sets aspectRatio from the saved
     * ratio and sizes the two letterbox bars.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onCreateView " + savedInstanceState);
        }

        View view = inflater.inflate(R.layout.activity_main, container, false);

        contentsDownloader = new ContentsDownloader(context, this);
        contentsRemover = new ContentsRemover(context);
        contentsRemover.setListener(this);
        // The network loader shares contentsDownloader, so items it fetches go through the same
        // queue and listener.
        contentsLoader = new ContentsNetworkLoader(context, contentsDownloader);

        changeCameraView = view.findViewById(R.id.changeCameraView);
        glView = view.findViewById(R.id.gl_view);
        // setZOrderMediaOverlay places this GL surface above a plain media surface in the same
        // window while still keeping it behind the window's views.
        glView.setZOrderMediaOverlay(true);
        glView.setOnTouchGLPreviewListener(this);
        glView.setOnGLStatusChangedListener(this);
        glView.init(getActivity(), 0);
        cameraRatioLayout = view.findViewById(R.id.aspect_layout);
        overlayHoleView = view.findViewById(R.id.overlayHoleView);
        previewImage = view.findViewById(R.id.captureView);

        // The saved ratio chooses aspectRatio: 1:1 gives 1.0, 3:4 gives 0.75, and anything else
        // gives the default.
        final CameraRatioType ratioType = AppPreferences.getInstance(context).getCameraRatio();
        if (ratioType == CameraRatioType.RATIO_1_TO_1) {
            aspectRatio = 1.0f;
        } else if (ratioType == CameraRatioType.RATIO_3_TO_4) {
            aspectRatio = 0.75f;
        } else {
            aspectRatio = CameraController.DEFAULT_ASPECT_RATIO;
        }

        // The display's current rotation is handed to the controller when it is created.
        cameraController = new CameraController(activity, activity.getWindowManager().getDefaultDisplay().getRotation(), 0);
        // Only the default ratio is passed through. Both 1:1 and 3:4 set the camera to 0.75, and
        // the exact float compare holds because aspectRatio was assigned from the same constant.
        if (aspectRatio == CameraController.DEFAULT_ASPECT_RATIO) {
            cameraController.setAspectRatio(aspectRatio);
        } else {
            cameraController.setAspectRatio(0.75f);
        }
        cameraController.setCameraListener(this);

        cameraControlLayout = view.findViewById(R.id.camera_control_group);
        cameraControlLayout.setListener(this);

        orientationSensor = new OrientationSensor(context);
        orientationSensor.setListener(this);

        mediaRecorder = new MediaRecorder();
        slotManager = new SlotManager(context);

        ((MainActivity) activity).onCameraViewCreated();

        animText = view.findViewById(R.id.anim_text);

        imagePipeline = Fresco.getImagePipeline();

        overlayContainer = view.findViewById(R.id.ratio_main_fl);
        topBar = view.findViewById(R.id.top_ratio_view);
        bottomBar = view.findViewById(R.id.bottom_ratio_view);
        // Example on a 1080 x 2160 screen: ratio3To4Height = 1440, barHeight = 180 and
        // bottomRatioHeight = 2160 - 1440 + 180 = 900. The bottom bar is tall enough to cover
        // everything below the 3:4 area plus one bar height.
        ratio3To4Height = (int) (ScreenInfo.width * 4.0f / 3.0f);
        barHeight = (int) (ScreenInfo.width / 6.0f);
        bottomRatioHeight = ScreenInfo.height - ratio3To4Height + barHeight;

        // View.post queues the runnable until the view is attached, so the height is set on layout
        // params that exist.
        topBar.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topBar.getLayoutParams();
                params.height = barHeight;
                topBar.setLayoutParams(params);
            }
        });

        // After sizing, the bars jump without animation to the positions for the saved ratio.
        bottomBar.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
                params.height = bottomRatioHeight;
                bottomBar.setLayoutParams(params);

                animateRatioView(ratioType, false);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * One of RECORD_OFF to RECORD_STOP. onRecordStateChanged also writes 2 directly, and
     * getRecordingStateName turns the value into a log name.
     */
    private int recordingStatus = 0;
    /**
     * Temporary directory for photo files and per-clip audio, set in onActivityCreated.
     */
    private String tempDir = null;
    /**
     * Set by the first volume key down and cleared by key up or long press, so a short press takes
     * a photo and a held key records instead.
     */
    private boolean volumeKeyPressed = false;

    /**
     * True while a recording started from a held volume key; onKeyUp clears it together with the
     * control's recording flag.
     */
    private boolean isKeyRecording = false;
    private boolean isAudioOnly = false;

    /**
     * Set at the end of onActivityCreated. onResume, onPause and onDestroy skip their camera work
     * until then.
     */
    private boolean initialized = false;
    private ImageButton refreshButton;

    private boolean cameraTutorialShown = false;
    private boolean photoTutorialShown = false;

    /**
     * Frames taken in the current GIF burst; onRawPictureTaken compares it with 6, and clearData
     * and hidePreview reset it.
     */
    private int captureCount = 0;

    /**
     * Last exposure value returned by the control layout, set on tap and on vertical drag.
     */
    private float exposureValue = 0;

    /**
     * Finds and hides the panel fragments, restores the last filter, prepares bundles or
     * initializes content, and reads the launch intent. It also builds the ad view and geo
     * helpers, then binds the location service. initialized is set last, so the other lifecycle
     * methods stay idle until this has run.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SLConfig.isDebug()) SLLog.d(TAG, "onActivityCreated " + savedInstanceState + "\n" + itemSlot + "\n" + filterSlot);

        findSlotFragments(savedInstanceState);
        restoreSelectedItem();

        // A changed version goes through prepareBundles, which ends by calling initialize(true);
        // otherwise initialize(false) runs directly.
        if (AppPreferences.getInstance(context).isVersionChanged()) {
            prepareBundles();
        } else {
            initialize(false);
        }

        tempDir = FileUtils.getTempDir();

        // Cleared on every launch, so picking mode is on only when the app-link extras below ask
        // for it.
        AppPreferences.getInstance(context).setFbMessengerPicking(false);

        Intent intent = activity.getIntent();
        if (intent != null) {
            if (intent.getAction() != null && (intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE) || intent.getAction().equals(MediaStore.ACTION_VIDEO_CAPTURE))) {
                intentAction = intent.getAction();

                if (intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    // Only an image capture intent carries an output URI that this class reads.
                    outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                }
            } else {
                intentAction = Intent.ACTION_MAIN;
                // A normal launch may come from a geofence notification. A non-empty id is kept
                // and reloadItemLists acts on it once categories are loaded.
                displayGeofenceId = intent.getStringExtra("KeyDisplayGeofence");
                if (displayGeofenceId != null && !displayGeofenceId.isEmpty()) {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "onClickGeofenceNotification: on main.");
                    geofenceNotificationPending = true;
                } else {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "onClickGeofenceNotification: on main but null...");
                }
            }

            // A compose or reply flag in the app-link extras stores picking mode and the thread
            // token in preferences.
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


        cameraTutorialShown = AppPreferences.getInstance(context).isTutorial4CameraShown();
        photoTutorialShown = AppPreferences.getInstance(context).isTutorial4PhotoShown();
        videoTutorialShown = AppPreferences.getInstance(context).isTutorial4VideoShown();

        checkLaunchState();

        // Built once per fragment. With ads on, the back press at the root shows closeAdDialog,
        // and dismissing that dialog finishes the activity.
        if (adsEnabled && adView == null) {
            adView = new MoPubView(activity);
            adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            adView.loadAd();

            closeAdDialog = new CloseAdDialog.Builder(activity)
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

        // Geo mode: its helpers, then the location service, whose listeners locationConnection
        // registers once bound.
        geoModeHelper = new GeoModeHelper();
        geofenceManager = GeofenceManager.getInstance(context);
        locationProvider = LocationProvider.getInstance(context);
        dataStore = new DataStore();
        geocoderReceiver = new GeocoderResultReceiver();
        // The receiver keeps a reference back to this fragment so geocoding results can reach
        // requestGeoApi and the isGeoRequested and isGeocoding flags.
        geocoderReceiver.fragment = this;
        // BIND_AUTO_CREATE creates the service if it is not running; listener registration waits
        // for onServiceConnected.
        context.bindService(new Intent(context, LocationService.class), locationConnection, Context.BIND_AUTO_CREATE);

        initialized = true;
    }

    /**
     * The idle timer runs only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        isStarted.set(true);
        postInteractionTimeout("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelInteractionTimeout("onStop");
        isStarted.set(false);
    }

    /**
     * Returns before onActivityCreated has finished. It dismisses a leftover idle dialog, restores
     * the GL view and its crop rect, and clears the cache and effects on the work thread. That
     * task then warns about low memory or a battery level at or below 5. Finally it enables the
     * orientation sensor and, unless a preview is visible, shows the camera UI again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (SLConfig.isDebug()) SLLog.d(TAG, "onResume");
        if (!initialized) {
            return;
        }

        // A leftover interaction dialog is dismissed and the GL view reset before the preview
        // resumes. Its confirmation is then no longer awaited, so the timeout is armed again.
        if (noInteractionDialog != null && (noInteractionDialog.isVisible() || noInteractionDialog.isAdded())) {
            noInteractionDialog.dismiss();
            glView.resetView();
            isConfirming = false;
            postInteractionTimeout("onResume");
        }

        glView.onResume();
        glView.setPreviewRect(getCropRect(), aspectRatio);
        // On the single work thread this runs after any cache deletion queued by the previous
        // onPause.
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteDirectory(FileUtils.getCacheDirPath(context), false);
                clearEffects();

                if (!DeviceUtils.hasEnoughMemory(context)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAlive()) {
                                showFinishDialog(getString(R.string.msg_low_memory));
                            }
                        }
                    });
                } else if (DeviceUtils.getBatteryLevel(context) <= 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isStarted.get() && isAlive()) {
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

        // A visible preview keeps its own screen; the camera controls are not brought back over
        // it.
        if (previewFragment == null || !previewFragment.isVisible()) {
            showCameraUI(false);
            if (((MainActivity) activity).isCameraScreen()) {
                updateToDisplayItem(false);
            } else {
                if (SLConfig.isDebug()) SLLog.d(TAG, "is not main");
            }
        }
        isPaused = false;
    }

    /**
     * Returns before initialization. It drops the current sticker selection, stops recording at
     * once and removes pending MSG_TIMER messages. It then stops the camera and the GL view under
     * the controller lock shared with resumeCamera, saves videoData to preferences and clears the
     * cache on the work thread.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (SLConfig.isDebug()) SLLog.d(TAG, "onPause");
        if (!initialized) {
            return;
        }
        if(slotManager != null) {
            if(slotManager.getSlotCount() > 0) {
                updateToDisplayItem(false);
                resetItems();
                controlFragment.setItemSelected(false);
                controlFragment.clearStickers();
            }
        }

        orientationSensor.disable();

        // now is true, so the one-second minimum clip length does not delay the stop.
        stopVideoRecording(true);
        messageHandler.removeCallbacksAndMessages(null);

        synchronized (cameraController) {
            cameraController.stop();
            glView.onPause();
        }

        AppPreferences.getInstance(context).saveVideoData(videoData);

        if (controlFragment != null) {
            controlFragment.clearRecordingFlag();
        }

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteDirectory(FileUtils.getCacheDirPath(context), false);
            }
        });

        isPaused = true;
    }

    /**
     * The current items are reset on the work thread even if initialization never finished;
     * releasing the GL view and camera and unbinding the service need a completed
     * onActivityCreated.
     */
    @Override
    public void onDestroy() {
        if (SLConfig.isDebug()) SLLog.d(TAG, "onDestroy");

        super.onDestroy();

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

        // Names of the top entries on the child and activity back stacks. Only parentTag feeds the
        // checks below.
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


        // Under a preview, back first closes the preview's popup, otherwise returns to the camera
        // and restarts the GL preview.
        if (getChildFragmentManager().findFragmentByTag("PreviewFragment") != null) {
            if (previewFragment != null && previewFragment.hasPopup()) {
                previewFragment.hidePopup();
            } else {
                if (previewFragment instanceof VideoPreviewFragment) {
                    ((VideoPreviewFragment) previewFragment).onBackClick();
                    glView.restartPreview();
                } else if (previewFragment instanceof PhotoPreviewFragment) {
                    ((PhotoPreviewFragment) previewFragment).backToCamera();
                    glView.restartPreview();
                }
            }
        } else if (parentTag != null && (parentTag.equals("NoticeWebViewFragment") || parentTag.equals(WebFragment.TAG) || parentTag.equals("EventWebViewFragment") || parentTag.equals(EventFragment.TAG) || parentTag.equals("WebViewFragment"))) {
            // A notice, web or event page on the activity stack is popped.
            activity.getSupportFragmentManager().popBackStack();
        } else if (isBeautyVisible()) {
            closeBeautySlot();
        } else if (doodlingFragment != null && doodlingFragment.isVisible()) {
            doodlingFragment.handleBackPressed();
        } else if (filterSlot != null && !filterSlot.isHidden() && !filterSlot.isAnimating()) {

            // The strength bar closes before the filter panel itself does.
            if (filterSlot.isStrengthBarShown()) {
                filterSlot.hideStrengthBar();
            } else {
                hideFilterSlot();
            }
        } else if (itemSlot != null && !itemSlot.isHidden() && !itemSlot.isAnimating()) {
            hideItemSlot();
        } else if (videoData.getClipCount() > 0) {
            // With clips recorded, back goes through the control's delete mode and drops the last
            // clip only when it reports true.
            if (controlFragment.toggleDeleteMode()) {
                removeClip(false);
            }
        } else if (slotManager != null && slotManager.getSlotCount() > 0) {
            // Selected stickers are cleared before back can exit the app.
            resetItems();
            updateToDisplayItem(false);
            controlFragment.setItemSelected(false);
            controlFragment.clearStickers();
        } else {
            // Exit is refused while backgroundTask exists and is not done.
            if (backgroundTask != null && !backgroundTask.isDone()) {
                if (SLConfig.isDebug()) SLLog.d(TAG, "cancel finish during unzip");
                return;
            }
            if (closeAdDialog != null) {
                closeAdDialog.show();
            } else {
                if (exitPending) {
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    // First press: a toast, then exitPending resets after 2000 ms. A second press
                    // inside that window finishes the activity.
                    exitPending = true;

                    if (activity != null) {
                        Toast.makeText(activity, R.string.msg_close_app, Toast.LENGTH_SHORT).show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2 * 1000);
                }
            }
        }
    }

    /**
     * Claims volume keys as a shutter while the item slot is hidden and no preview is visible.
     * startTracking lets the framework deliver onKeyLongPress for a held key, and only the first
     * down (repeat count 0) marks volumeKeyPressed. Other keys return false and stay with the
     * host.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }

        if (itemSlot != null && itemSlot.isVisible()) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && (previewFragment == null || !previewFragment.isVisible())) {
            event.startTracking();

            if (event.getRepeatCount() == 0) {
                volumeKeyPressed = true;
            }

            return true;
        }

        return false;
    }

    /**
     * For a short press, closes the beauty and filter panels and runs startCountAndCapture. After
     * a long press volumeKeyPressed is already false, so release only clears the recording flag
     * set by onKeyLongPress. Volume keys are consumed whenever the item slot is hidden.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }

        if (itemSlot != null && itemSlot.isVisible()) {
            return false;
        }

        if (volumeKeyPressed) {
            if (isBeautyVisible()) {
                closeBeautySlot();
            }

            hideFilterSlot();
            startCountAndCapture();
            volumeKeyPressed = false;
        } else {
            if (isKeyRecording) {
                if (controlFragment != null) {
                    controlFragment.clearRecordingFlag();
                }
                isKeyRecording = false;
            }
        }

        return true;
    }

    /**
     * Starts recording through the control fragment only when nothing records. Returns true for
     * volume keys so the framework treats the long press as handled.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }

        if (itemSlot != null && itemSlot.isVisible()) {
            return false;
        }

        // Recording starts only when recordingStatus is RECORD_OFF. Clearing volumeKeyPressed
        // afterwards in all cases keeps the following key-up from also taking a photo.
        if (recordingStatus == RECORD_OFF) {
            if (isBeautyVisible()) {
                closeBeautySlot();
            }

            hideFilterSlot();

            if (controlFragment != null) {
                controlFragment.startRecording();
            }

            isKeyRecording = true;
        }

        volumeKeyPressed = false;
        return true;
    }

    /**
     * Request code 1060 is the one onApiConnectionFailed passes to startResolutionForResult, and
     * 1050 is the one onResolutionRequired passes; other codes are matched as they stand.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1040:
                if (resultCode == -200) {
                    resetTutorial();
                }
                break;
            case 1025:
                break;
            case 1030:
                // An OK result with data is passed to the caller of this activity, which then
                // finishes.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
                break;
            case 1060:
                // The resolution attempt is over whatever the result, so later connection errors
                // may be resolved again.
                isResolvingError = false;
                if (resultCode == Activity.RESULT_OK && locationService != null) {
                    locationService.requestGoogleLocationUpdate();
                }
                break;
            case 1050:
                if (resultCode == Activity.RESULT_OK) {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: location settings result ok");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "geo-mode: location settings result canceled");
                    // A cancelled location-settings request opens the system location settings
                    // screen instead.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs when preferences report a version change. It deletes two old bundle files, copies the
     * model assets into the root's .bundles folder, unzips the watermarks, copies original.png and
     * records the image files version. It finishes with initialize(true), so item images are
     * prefetched. Failures in either try block are only logged, and initialize still runs.
     */
    private void prepareBundles() {
        // unzip files from assets

        String bundleRoot = FileUtils.getRootPath() + "/.bundles";

        FileUtils.deleteFile(bundleRoot + "/model.bin");
        FileUtils.deleteFile(bundleRoot + "/haarcascade_frontalface_alt2.xml");

        if (!AppPreferences.getInstance(context).isEmptyWatermarkDeleted()) {
            FileUtils.deleteEmptyWatermark(context);
        }

        // One 4096-byte buffer is reused by every copyAsset call.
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

            AppPreferences.saveImageFilesVersion(DeviceUtils.getAppVersion(context));
        } catch (Exception e) {
            e.printStackTrace();
            if (SLConfig.isDebug()) SLLog.e(TAG, "" + e.getMessage());
        }
        initialize(true);
    }

    /**
     * Non-cancelable error dialog whose OK button finishes the activity. It appears only while the
     * fragment is started and not paused when the posted runnable runs.
     */
    private void showCameraErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isStarted.get()) {
                    if (!isPaused) {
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

    /**
     * Clears the three tutorial flags of this fragment and switches the activity to tutorial mode.
     */
    public void resetTutorial() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "resetTutorial");
        }
        cameraTutorialShown = false;
        videoTutorialShown = false;
        photoTutorialShown = false;
        ((MainActivity) activity).setMode(MainActivity.MODE_TUTORIAL);
    }

    /**
     * Applies the saved filter without flashing its name, then restores that filter's saved
     * strength on the panel.
     */
    public void restoreSelectedItem() {
        StickerInfo item = AppPreferences.getInstance(context).getLastFilter();
        if (item != null) {
            selectFilter(item, false);
            int strength = AppPreferences.getInstance(context).getFilterStrength(item.id);

            if (filterSlot != null) {
                filterSlot.setStrength(strength);
            }
        }
    }

    public String getLastFilterId() {
        if (slotManager != null && slotManager.getLastInfo() != null) {
            return slotManager.getLastInfo().id;
        }
        return null;
    }

    public SlotManager getSlotManager() {
        return slotManager;
    }

    /**
     * For a video or GIF preview: a GIF with frames also empties videoData, the save type becomes
     * NONE, movePrevious clears the data and resets the controls while false only re-enables the
     * shutter, and both return to the camera. A photo preview goes through saveContents(false).
     * handleGeofence then shows any entered geofence again.
     */
    public void hidePreview(boolean movePrevious) {
        if (SLConfig.isDebug())
            SLLog.d(TAG, "hidePreview " + movePrevious);

        if (previewFragment != null) {
            String mimeType = previewFragment.getMimeType();
            // && binds tighter than ||, so this is an mp4 mime type, or GIF mode whatever the mime
            // type.
            if (mimeType != null && mimeType.equals("video/mp4") || shutterMode == LollicamConstant.ShutterMode.GIF) {
                if (shutterMode == LollicamConstant.ShutterMode.GIF && captureCount > 0) {
                    if (SLConfig.isDebug()) SLLog.d(TAG, "clear data for gif");
                    captureCount = 0;
                    videoData.reset(); // make clear for gif captured files
                }

                videoData.setSaveType(LollicamVideoData.SaveType.NONE);

                if (movePrevious) {
                    clearData();
                    controlFragment.resetUI();
                } else {
                    controlFragment.setShutterEnabled(true);
                }


                comebackFromVideoPreview();
            } else {
                saveContents(false);
            }
        }
        handleGeofence();
    }

    private boolean recordFlag = false;

    /**
     * Keeps references to the top buttons and lays them out by camera capability. A feature level
     * of 2 or more on either camera shows leftPanel, gives the right panel weight 1 and centers
     * the refresh button; otherwise the left panel is removed, the right panel gets weight 1.56
     * and refresh aligns to the end. The flip button is enabled only when the front camera's level
     * is at least 2.
     */
    public void layoutTopButtons(RelativeLayout topButtonsLayout, ImageButton timerButton,
                                 ImageButton flashButton, ImageButton refreshButton,
                                 ImageButton flipButton, ImageButton ratioButton,
                                 View leftPanel, View rightPanel) {

        buttonLayout = topButtonsLayout;
        this.timerButton = timerButton;
        this.flashButton = flashButton;
        this.refreshButton = refreshButton;
        this.flipButton = flipButton;
        this.ratioButton = ratioButton;

        // Camera information
        int backFeatures = cameraController.getFeatureLevel(Camera.CameraInfo.CAMERA_FACING_BACK);
        int frontFeatures = cameraController.getFeatureLevel(Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setTopButtons " + frontFeatures + " " + backFeatures);
        }

        if (frontFeatures >= 2 || backFeatures >= 2) {

            leftPanel.setVisibility(View.VISIBLE);
            this.flipButton.setEnabled(frontFeatures >= 2);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rightPanel.getLayoutParams();
            params.weight = 1;
            rightPanel.setLayoutParams(params);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)refreshButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            refreshButton.setLayoutParams(layoutParams);

        } else {

            leftPanel.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rightPanel.getLayoutParams();
            params.weight = 1.56f;
            rightPanel.setLayoutParams(params);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)refreshButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            refreshButton.setLayoutParams(layoutParams);

        }
    }

    /**
     * With the app running, the bars turn white and their visibility follows the activity's ratio:
     * full hides both, 3:4 shows only the bottom, 1:1 shows both. Otherwise 1:1 keeps the bars and
     * turns them black, and other ratios remove them.
     */
    public void updateBarVisibility(boolean appRunning) {
        if (appRunning) {
            topBar.setBackgroundColor(Color.WHITE);
            bottomBar.setBackgroundColor(Color.WHITE);
            if (activity != null && ((MainActivity)activity).cameraRatio == CameraRatioType.RATIO_FULL) {
                topBar.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
            } else {
                if (((MainActivity)activity).cameraRatio == CameraRatioType.RATIO_3_TO_4) {
                    topBar.setVisibility(View.INVISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (activity != null && ((MainActivity)activity).cameraRatio == CameraRatioType.RATIO_1_TO_1) {
                topBar.setBackgroundColor(Color.BLACK);
                bottomBar.setBackgroundColor(Color.BLACK);
            } else {
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the doodling panel in place of the camera controls and hides the top buttons and
     * floating view. Does nothing while the panel is missing or already visible.
     */
    private void showDoodlingText() {

        if (doodlingFragment == null || doodlingFragment.isVisible()) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(doodlingFragment);

        controlFragment.setLockedItemInfoVisible(false, 0);

        if (controlFragment != null && controlFragment.isVisible()) {
            ft.hide(controlFragment);
        }
        ft.commitAllowingStateLoss();

        buttonLayout.setVisibility(View.GONE);
        doodlingFragment.setUserVisibleHint(true);

        controlFragment.hideFloatingView();

    }

    /**
     * Reverses showDoodlingText: shows the top buttons and controls, then closes the beauty panel
     * if the ratio needs it and restores the bars.
     */
    public void showMainSlot() {

        buttonLayout.setVisibility(View.VISIBLE);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(doodlingFragment);
        ft.show(controlFragment);

        // commitAllowingStateLoss, since commit would throw once the host has saved its state; the
        // switch still happens.
        ft.commitAllowingStateLoss();

        refreshRatioAnimation();

        updateBarVisibility(true);
        controlFragment.showFloatingView();

    }

    /**
     * Saves a finished doodling text as a ready item, refreshes the panel and toasts. The History
     * category is then rebuilt at its index and the new item is selected as a slot. It stops early
     * when the text is null, or when the category or the item cannot be found.
     */
    public void onDoodlingTextSaved(StickerInfo text) {
        if (text == null) {
            return;
        }

        SLLog.d(TAG, "doodlingTextSaved " + text.id);

        if (doodlingFragment != null) {
            doodlingFragment.resetAll();
        }

        // normal marks the item as ready to use; updatedAt stamps it with the current time.
        text.locale = "normal";
        text.updatedAt = System.currentTimeMillis();

        if (ItemStore.getInstance(context).saveItem(text)) {
            itemSlot.refresh();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, getString(R.string.message_saved_mysticker), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // select slot
        int catIndex = itemSlot.indexOfCategory("History");
        if (catIndex == -1) {
            return;
        }
        // The history category lists the store's items: it is built again to hold the new one.
        items.set(catIndex, DefaultCategory.getInstance(context).getDefaultCategory());
        itemSlot.setCategories(items);

        // The item index is looked up again, because rebuilding History may change where the new
        // text sits.
        int index = itemSlot.indexOfItem(catIndex, text.id);
        if (index == -1) {
            return;
        }

        SlotManager.SlotItemData data = slotManager.createSlot(text, catIndex, index);
        selectItem(data);
    }

    /**
     * Shows the filter panel, its tutorial and a filter-only redraw, and hides the navigation and
     * geo and lock indicators. Does nothing if the panel is missing or already visible.
     */
    private void showFilterSlot() {
        if (filterSlot == null || filterSlot.isVisible()) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(filterSlot).commitAllowingStateLoss();
        filterSlot.prepareShow();
        new FilterTutorialManager(activity, getView()).show();
        ((MainActivity)activity).setNavigationVisible(false);

        updateToDisplayItem(true);

        if (controlFragment != null) {
            controlFragment.setLockedItemInfoVisible(false, 0);
            controlFragment.setGeoButtonVisibleNoAnim(false);
            controlFragment.setLockedItemInfoVisible(false, 0);
        }
    }

    /**
     * Returns the screen to the main controls and shows the navigation again; a missing or hidden
     * panel is ignored.
     */
    public void hideFilterSlot() {
        if (filterSlot == null || !filterSlot.isVisible()) {
            return;
        }

        filterSlot.prepareHide();
        ((MainActivity)activity).setNavigationVisible(true);
        showMainSlot();
        controlFragment.showFloatingView();
    }

    /**
     * Moves the filter selection one step per fling. Example with 10 filters: at index 0 a
     * previous swipe stops, and at index 9 a next swipe stops. A neighbour that is not yet
     * downloaded makes findIndex search onward in the same direction for a ready one, and its
     * saved strength is applied both to the panel and to the GL view.
     */
    private void swipeFilterSlot(boolean isNext) {

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onSwipeFilterSlot " + isNext);
        }

        if (filterSlot.getCount() == 0) {
            return;
        }

        int currentIndex = filterSlot.getCurrentIndex();
        int size = filterSlot.getCount();

        if (currentIndex <= 0 && !isNext) {
            return;
        }

        if (currentIndex >= size - 1 && isNext) {
            return;
        }

        StickerInfo info;

        int nextIndex;
        nextIndex = isNext ? currentIndex + 1 : currentIndex - 1;

        info = filterSlot.getItem(nextIndex);

        if (info != null) {
            if (TextUtils.equals(info.locale, "normal")) {
                filterSlot.selectIndex(nextIndex);
                filterSlot.scrollTo(nextIndex);
                selectFilter(info, true);
                int strength = AppPreferences.getInstance(context).getFilterStrength(info.id);
                if (filterSlot != null) {
                    filterSlot.setStrength(strength);
                }
                onStrengthChanged(strength);
                SLLog.d(TAG, "recover filter strength " + info.id + " " + strength);
            } else {
                nextIndex = filterSlot.findIndex(nextIndex, "normal", isNext);

                if (nextIndex >= 0) {

                    info = filterSlot.getItem(nextIndex);

                    if (info != null) {
                        filterSlot.selectIndex(nextIndex);
                        filterSlot.scrollTo(nextIndex);
                        selectFilter(info, true);

                        int strength = AppPreferences.getInstance(context).getFilterStrength(info.id);
                        if (filterSlot != null) {
                            filterSlot.setStrength(strength);
                        }
                        onStrengthChanged(strength);
                        SLLog.d(TAG, "recover filter strength " + info.id + " " + strength);
                    }
                } else {
                    SLLog.d(TAG, "no next filter target");
                }
            }
        }
    }

    /**
     * With ads on, a filter flagged selected, meaning listed in the remote new_filter value, first
     * shows ConfirmDialog. The download is queued in every case.
     */
    @Override
    public void onFilterSelected(final StickerInfo info, final int position) {

        if (adsEnabled && info.selected) {
            new ConfirmDialog(activity).show();
        }
        downloadFilter(info, position);

    }

    @Override
    public void onFilterApplyRequested(final StickerInfo info, final int position) {
        selectFilter(info, true);
    }

    /**
     * The favorite flag goes into the contents database; only adding a favorite is reported to
     * analytics.
     */
    @Override
    public void onFilterFavoriteChanged(StickerInfo info, boolean isFavorite) {
        SLLog.d(TAG, "onFilterFavoriteChanged " + info + " " + isFavorite);
        ContentsDatabase.getInstance().setFavorite(info.id, isFavorite);

        if (isFavorite) {
            Analytics.sendEvent("Filter", "Filter_Long_Touch", info.id);
        }
    }

    @Override
    public void onStrengthChanged(int strength) {
        glView.setFilterStrength(strength);
    }

    @Override
    public void onVignetteChanged(boolean isVignette) {
        glView.setVignette(isVignette);
    }

    @Override
    public void onBlurVignetteChanged(boolean isBlurVignette) {
        glView.setBlurVignette(isBlurVignette);
    }

    /**
     * Index 0 counts as no filter chosen.
     */
    public boolean hasFilterItems() {
        if (filterSlot == null) {
            return false;
        }

        return filterSlot.getCurrentIndex() != 0;
    }

    public boolean hasStickerItems() {
        if (slotManager == null) {
            return false;
        }

        return slotManager.getSlotCount() > 0;
    }

    /**
     * Finds the four panel fragments declared in the layout and hides them all in one transaction;
     * the bundle argument is not read.
     */
    private void findSlotFragments(Bundle bundle) {
        // fragments
        FragmentManager fm = getChildFragmentManager();
        itemSlot = (ItemSlotFragment) fm.findFragmentById(R.id.frag_effect);
        filterSlot = (FilterSlotFragment) fm.findFragmentById(R.id.frag_filter);
        doodlingFragment = (DoodlingTextFragment) fm.findFragmentById(R.id.fragment_doodling_text);
        beautySlot = (BeautySlotFragment) fm.findFragmentById(R.id.fragment_beauty);

        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(itemSlot);
        ft.hide(filterSlot);
        ft.hide(beautySlot);
        ft.hide(doodlingFragment);
        ft.commitAllowingStateLoss();

    }

    /**
     * A KeyLink extra is handled as a push link through onNewIntent. Otherwise, with a network and
     * no finished backgroundTask, it shows the update notice when one is due, else the general
     * notice, and then offers to install Play services when they are unavailable.
     */
    public void checkLaunchState() {
        Intent intent = null;
        if (activity != null) {
            intent = activity.getIntent();
        }

        boolean taskFinished = false;
        // taskFinished is true only when backgroundTask exists and has stopped running; a null
        // task leaves it false.
        if (backgroundTask != null && !backgroundTask.isRunning()) {
            taskFinished = true;
        }

        if (isAlive()) {
            if (intent != null && intent.hasExtra("KeyLink")) {
                onNewIntent(intent);
            } else {
                if (!taskFinished && NetworkUtils.isNetworkAvailable(activity)) {
                    VersionInfo info = getUpdateInfo();

                    if (info != null && contentsLoader.shouldShowUpdateNotice(info)) {
                        showUpdateNotice(info);
                    } else {
                        Notice notice = getNoticeInfo();
                        if (notice != null && contentsLoader.shouldShowNotice(notice)) {
                            showNotice(notice);
                        }
                    }

                    // isAlive is checked again because the notice dialogs are shown first.
                    if (isAlive() && !DeviceUtils.isPlayServicesAvailable(activity)) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
                                startActivity(intent);
                            }
                        };
                        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                        dialog.setCallback(runnable);
                        dialog.setup(getString(R.string.update_googleplayservice_title), getString(R.string.update_googleplayservice), 0);
                        dialog.setCancelable(true);
                        dialog.show(getFragmentManager(), "updateDialog");
                    }
                }
            }
        }
    }

    /**
     * Used around the shutter countdown: the top buttons and the control fragment's buttons are
     * disabled together and enabled again by cancelCountdown.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (flashButton != null) {
            flashButton.setClickable(enabled);
            flashButton.setEnabled(enabled);
        }

        if (timerButton != null) {
            timerButton.setClickable(enabled);
            timerButton.setEnabled(enabled);
        }
        if (refreshButton != null) {
            refreshButton.setClickable(enabled);
            refreshButton.setEnabled(enabled);
        }

        if (ratioButton != null) {
            ratioButton.setEnabled(enabled);
            ratioButton.setClickable(enabled);
        }

        if (controlFragment != null) {
            controlFragment.setEnableButtons(enabled);
        }
    }

    /**
     * Any ratio other than the default closes an open beauty panel.
     */
    public void refreshRatioAnimation() {
        if (aspectRatio != CameraController.DEFAULT_ASPECT_RATIO && isBeautyVisible()) {
            closeBeautySlot();
        }
    }

    /**
     * Sets the ratio, refreshes the preview and persists the choice. FULL uses DEFAULT_ASPECT_RATIO
     * and 3:4 uses 0.75 (3/4). Only FULL passes the ratio to the beauty slot, and only while it is
     * hidden.
     */
    public void setCameraRatio(CameraRatioType ratioType) {

        if (ratioType == CameraRatioType.RATIO_FULL) {
            aspectRatio = CameraController.DEFAULT_ASPECT_RATIO;
            if (beautySlot != null) {
                if (isBeautyVisible()) {
                    closeBeautySlot();
                } else {
                    beautySlot.setCameraRatio(ratioType);
                }
            }
            cameraController.setAspectRatio(CameraController.DEFAULT_ASPECT_RATIO);
        } else if (ratioType == CameraRatioType.RATIO_3_TO_4) {
            aspectRatio = 0.75f;
            if (isBeautyVisible()) {
                closeBeautySlot();
            }
            cameraController.setAspectRatio(0.75f);
        } else {
            // 1:1 changes only the crop. The camera keeps its current ratio, and getCropRect now
            // returns the centred band.
            aspectRatio = 1.0f;
            glView.setPreviewRect(getCropRect(), aspectRatio);
        }

        // Saved last, so the ratio comes back on the next onCreateView.
        updateRatioButton(true);
        animateRatioView(ratioType, true);
        AppPreferences.getInstance(context).setCameraRatio(ratioType);
    }

    /**
     * Tells the controls and item slot about the ratio, then moves the two letterbox bars. Without
     * animation they jump to topBarY and bottomBarY in a posted runnable that also sets the
     * activity ratio. With animation both slide over 200 ms by a fraction of their own height, and
     * at the end they take their real Y and drop the animation, so layout matches what was drawn.
     */
    public void animateRatioView(final CameraRatioType ratio, boolean animate) {

        SLLog.d(TAG, "animateRatioView:" + ratio);

        SLLog.d(TAG, "animateRatioView:" + animate);

        if (controlFragment != null) {
            controlFragment.onRatioChanged(ratio);
        }
        if (itemSlot != null) {
            itemSlot.onRatioChanged(ratio);
        }

        float bottomToY, topToY;
        // Full screen: both bars leave by their own height, the top up (-1) and the bottom down
        // (1).
        if (ratio == CameraRatioType.RATIO_FULL) {
            topBarY = -barHeight;
            bottomBarY = ScreenInfo.height;
            topToY = -1;
            bottomToY = 1;
        } else if (ratio == CameraRatioType.RATIO_3_TO_4) {
            topBarY = -barHeight;
            bottomBarY = ratio3To4Height;
            // Example: height 1920, ratio3To4Height 1440, bottomRatioHeight 480 gives -1, so the
            // bar moves up its own height. A zero bottomRatioHeight gives an infinite float
            // offset, not an exception.
            bottomToY = -((float) (ScreenInfo.height - ratio3To4Height) / bottomRatioHeight);
            topToY = 0;
        } else {
            // 1:1, with the 1080 x 2160 example: top bar at 0, bottom bar at 2160 - 900 = 1260,
            // and bottomToY = -180 / 900 = -0.2. That leaves 1260 - 180 = 1080 visible rows, a
            // square.
            topBarY = 0;
            bottomBarY = ScreenInfo.height - bottomRatioHeight;
            bottomToY = -((float) barHeight / bottomRatioHeight);
            topToY = 1;
        }

        SLLog.d(TAG, "animateRatioView toY:" + bottomToY);

        if (!animate) {
            bottomBar.post(new Runnable() {
                @Override
                public void run() {
                    topBar.setY(topBarY);
                    topBar.clearAnimation();

                    bottomBar.setY(bottomBarY);
                    bottomBar.clearAnimation();
                    updateBarVisibility(true);
                    if (activity != null) {
                        ((MainActivity)activity).setCameraRatio(ratio);
                        ((MainActivity)activity).refreshRatio();
                    }
                }
            });
            return;
        }

        updateBarVisibility(true);

        // RELATIVE_TO_SELF makes bottomToY a fraction of the bar's own height, not of the screen.
        TranslateAnimation bottomAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, bottomToY);
        bottomAnimation.setDuration(200);
        bottomAnimation.setFillAfter(true);
        bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Unused.
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.setY(bottomBarY);
                bottomBar.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Unused.
            }
        });

        TranslateAnimation topAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, topToY);
        topAnimation.setDuration(200);
        topAnimation.setFillAfter(true);
        topAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Unused.
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                topBar.setY(topBarY);
                topBar.clearAnimation();

                if (activity != null) {
                    ((MainActivity)activity).refreshRatio();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Unused.
            }
        });

        topBar.startAnimation(topAnimation);
        bottomBar.startAnimation(bottomAnimation);
    }

    /**
     * Handles the timer, camera-flip and refresh buttons. Refresh clears every sticker and the
     * face icon, hides the floating view when it is not showing, and redraws.
     */
    public void onClickShootingButtons(View button) {
        switch (button.getId()) {

            case R.id.timer_btn:
                setTimerIcon(true);
                break;

            case R.id.camera_id_btn:
                button.startAnimation(AnimationUtils2.createAnimation(context, AnimationUtils2.TYPE_CLICK, null));

                if (cameraController.hasFrontCamera()) {
                    button.setSelected(!button.isSelected());
                }
                break;

            case R.id.refresh_btn:
                resetItems();
                controlFragment.setFaceIconVisible(false);
                controlFragment.clearStickers();
                if (!controlFragment.isFloatingShowing()) {
                    controlFragment.hideFloating();
                }

                updateToDisplayItem(false);
                break;

        }

    }

    /**
     * Picks gray icons for 1:1 and normal ones otherwise. A touch advances timerIndex with
     * wraparound (with four timer values, index 3 goes back to 0), flashes the number of seconds
     * and logs it. The TypedArray is recycled after use.
     */
    public void setTimerIcon(boolean isTouch) {
        TypedArray icons = null;
        CameraRatioType ratio = ((MainActivity)activity).cameraRatio;
        if (ratio == CameraRatioType.RATIO_1_TO_1) {
            icons = context.getResources().obtainTypedArray(R.array.timer_gray_res_array);
        } else {
            icons = context.getResources().obtainTypedArray(R.array.timer_res_array);
        }
        int[] timerList = context.getResources().getIntArray(R.array.timer_array);
        if (isTouch) {
            timerIndex = (timerIndex + 1) % timerList.length;
            int timer = timerList[timerIndex];
            showText(timer + "", 1);
            timerButton.startAnimation(AnimationUtils2.createAnimation(timerButton.getContext(), AnimationUtils2.TYPE_CLICK, null));

            Analytics.sendEvent("Main", "Main_Timer", timer + "");
        }

        SLLog.d(TAG, "setTimerIcon===" + isTouch);
        SLLog.d(TAG, "setTimerIcon===" + ratio);
        SLLog.d(TAG, "setTimerIcon===" + icons.getResourceId(timerIndex, 0));
        timerButton.setImageResource(icons.getResourceId(timerIndex, 0));

        icons.recycle();
    }

    /**
     * Activated marks the 1:1 icon style. A touch toggles the selected state and the controller's
     * flash to match it.
     */
    public void updateFlashButton(boolean isTouch) {
        if (((MainActivity)activity).cameraRatio == CameraRatioType.RATIO_1_TO_1) {
            flashButton.setActivated(true);
        } else {
            flashButton.setActivated(false);
        }
        if (isTouch) {
            flashButton.setSelected(!flashButton.isSelected());

            if (flashButton.isSelected()) {
                cameraController.setFlashEnabled(true);
                flashButton.startAnimation(AnimationUtils2.createAnimation(flashButton.getContext(), AnimationUtils2.TYPE_CLICK, flashButton));
            } else {
                cameraController.setFlashEnabled(false);
                flashButton.startAnimation(AnimationUtils2.createAnimation(flashButton.getContext(), AnimationUtils2.TYPE_CLICK, flashButton));
            }

            Analytics.sendEvent("Main", "Main_Flash",
                    flashButton.isSelected() ? "1" : "0");
        }
    }

    /**
     * The preference is saved before the null check, so it changes even when slotManager is
     * missing.
     */
    public void onClickMultiStickerButton(View button) {

        button.setSelected(!button.isSelected());
        AppPreferences.getInstance(context).setMultiStickerMode(button.isSelected());

        if (slotManager != null) {
            slotManager.setMultiSlot(button.isSelected());

            if (!button.isSelected()) {
                controlFragment.setStickerBarVisibility(View.GONE);

                resetItems();
                updateToDisplayItem(false);
                controlFragment.clearStickers();
            } else {
                if (slotManager.getSlots().size() == 1) {
                    SlotManager.SlotItemData data = slotManager.getSlots().get(0);
                    StickerInfo info = data.info;
                }

                controlFragment.setStickerBarVisibility(View.VISIBLE);
                Analytics.sendEvent("Sticker", "Sticker_Multi_Sticker");
            }
        }
    }

    public void onClickFilterSlotButton(View button) {
        showFilterSlot();

        Analytics.sendEvent("Main", "Main_Filter");
    }

    private GeofenceManager geofenceManager;
    private boolean isFirstReady = true;
    /**
     * Set when the category load in initialize failed. Each tap on the item slot button then
     * retries the network load on BackgroundExecutor.
     */
    private boolean retryCategories = false;
    private boolean resumed = false;
    /**
     * Set by onRecordMaxReached and cleared by clearData and removeClip. While it is set,
     * startVideoRecording merges the clips and returns false.
     */
    private boolean isRecordMaxReached = false;

    public void setFullscreen(boolean fullscreen) {
        hidePreview(fullscreen);
    }

    public void onClickCancelButton(View v) {
        // The clip is removed only when toggleDeleteMode returns true.
        if (controlFragment.toggleDeleteMode()) {
            removeClip(false);
        }
    }

    /**
     * Click Doodling Text Button
     */
    public void onClickDoodlingTextButton(View v) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onClickDoodlingTextButton");
        }
        // A doodling selection is dropped and the display redrawn before the doodling panel opens.
        if (slotManager.getSelectedInfo() != null) {
            slotManager.setSelectedInfo(null);
            updateToDisplayItem(false);
        }
        showDoodlingText();
        Analytics.sendEvent("Main","Main_Lollipen");
    }

    /**
     * Click Beauty Button
     */
    public void onClickBeautySlotButton(View v) {
        // Skipped only when the fragment is neither resumed nor added.
        if (!resumed && !this.isAdded()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "cancel onClickBeautySlotButton");
            }
            return;
        }
        Analytics.sendEvent("Main","Main_Beauty");
        updateCameraControls();
        beautySlot.open();

        if (controlFragment != null) {
            controlFragment.setGeoButtonVisibleNoAnim(false);
            controlFragment.setLockedItemInfoVisible(false, 0);
            controlFragment.setStickerBarEnabled(false);
            ((MainActivity) activity).onSlotOpened();
        }
    }

    /**
     * Opens the sticker panel: retries the category load if the last one failed, clears the cache
     * on the work thread, hides the geo button, shows the item slot and, when geofences are
     * enabled, the geo image popup.
     */
    public void onClickItemSlotButton(View view) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onClickItemSlotButton");
        }
        if (!resumed && !this.isAdded()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "cancel startCountAndCapture");
            }
            return;
        }
        Analytics.sendEvent("Main","Main_Sticker");

        if (retryCategories) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String mode =
                            AppPreferences.getInstance(context)
                                    .getMarketingModeEnable();
                    if (contentsLoader.loadCategories()) {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "ContentsNetworkLoader retry: success");
                        }
                        reloadItemLists(mode, false);
                    } else {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "ContentsNetworkLoader retry: failed");
                        }
                    }
                }
            });
        }

        // The cache directory is cleared on the work executor, off the UI thread.
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteDirectory(FileUtils.getCacheDirPath(context), false);
            }
        });

        if (controlFragment != null) {
            controlFragment.setGeoButtonVisibleNoAnim(false);

            if (!slotManager.isMultiSlot() && slotManager.getSlotCount() == 1) {
                SlotItemData slot = slotManager.getSlots().get(0);
            }
        }
        if (isAlive()) {
            getChildFragmentManager().beginTransaction().show(itemSlot).commitAllowingStateLoss();
            itemSlot.onShown();
        }

        if (geofenceManager != null) {
            if (geofenceManager.isEnabled()) {
                showGeoImagePopup();
            }
        }
    }

    /**
     * With a geofence entered that the controls do not yet show and that has not been ignored, it
     * shows the geo button and a toast and tells geoModeHelper. If the controls already show a
     * geofence, the button reappears without animation.
     */
    private void handleGeofence() {
        if (!TextUtils.isEmpty(enteredGeofenceId) && !controlFragment.isOnGeofence()
                && !geofenceIgnored) {
            if (controlFragment != null) {
                controlFragment.showGeoButton();
            }
            if (geofenceManager != null) {
                GeofenceModel model = geofenceManager
                        .getGeofence(enteredGeofenceId);
                if (model != null && isAlive()) {
                    showGeofenceToast(getString(R.string.geofence_entered,
                            model.getTitle()));
                    if (geoModeHelper != null) {
                        geoModeHelper.onGeofenceEntered(model);
                    }
                }

            }
        } else if (controlFragment.isOnGeofence() && !geofenceIgnored) {
            controlFragment.setGeoButtonVisibleNoAnim(true);
        }
    }

    public boolean isSlotVisible() {
        if (itemSlot != null && itemSlot.isVisible()) {
            return true;
        }
        if (beautySlot != null && beautySlot.isVisible()) {
            return true;
        }
        return filterSlot != null && filterSlot.isVisible();
    }

    /**
     * Clears the cache on the work thread, drops the sticker bar and the panel's selection, hides
     * the panel and gives the menu back, then re-shows any entered geofence.
     */
    private void hideItemSlot() {
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteDirectory(FileUtils.getCacheDirPath(context), false);
            }
        });
        controlFragment.clearStickers();
        itemSlot.clearSelection();
        getChildFragmentManager().beginTransaction().hide(itemSlot).commitAllowingStateLoss();
        controlFragment.showMenu(); // showSticker hid it

        handleGeofence();
        controlFragment.setLockedItemInfoVisible(false, 0);
    }

    public void onContentSaved(String name) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onContentSaved " + name);
        }
    }

    /**
     * Deletes the per-clip audio files on the work thread, then resets the data and camera and
     * shows the controls.
     */
    public void clearAsFirst(boolean showLast, boolean showAd) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "clearAsFirst");
        }
        final String imagePath = videoData.getThumbnailPath();
        if (imagePath != null && SLConfig.isDebug()) {
            SLLog.d(TAG, "clear photo " + imagePath);
        }

        // The count is read before clearData resets videoData, so the deletion still sees every
        // clip.
        final int clipCount = videoData.getClipCount();
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < clipCount; i++) {
                    FileUtils.deleteFile(tempDir
                            + "/audio_"
                            + i + ".mp3");
                }
            }
        });
        clearData();

        // With recordStartTime at 0, a later MSG_TIMER is ignored by MessageHandler.
        recordStartTime = 0;

        readyToShoot();
        showCameraUI(showLast);
        glView.setActive(false, false);
    }

    /**
     * Brings the camera back after a video preview. Both pending start runnables are removed, so a
     * late playback start cannot run over the live camera.
     */
    private void comebackFromVideoPreview() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "comebackFromVideoPreview");
        }
        showCameraUI(false);
        readyToShoot();
        updateToDisplayItem(false);
        glView.setActive(false, false);
        uiHandler.removeCallbacks(runnableStartVideo);
        uiHandler.removeCallbacks(runnableStartVideoUI);
    }

    /**
     * Stops any recording that holds a video path, resets the data and camera and shows the
     * controls. When showLast is set, it reports each saved sticker id (or null) and the current
     * filter to analytics.
     */
    public void saveContents(boolean showLast) {

        final String imagePath = videoData.getThumbnailPath();
        if (videoData.getVideoPath() != null) {
            stopVideoRecording(true);
        }

        clearData();

        readyToShoot();
        showCameraUI(showLast);
        glView.setActive(false, false);

        if (showLast && slotManager != null) {
            List<SlotItemData> slots = slotManager.getSlots();
            if (slots != null && !slots.isEmpty()) {
                for (SlotItemData slot : slots) {
                    Analytics.sendEvent("Contents_Save", "image/jpeg", slot.info.id);
                }
            } else {
                Analytics.sendEvent("Contents_Save", "image/jpeg", "null");
            }

            if (slotManager.getLastInfo() != null) {
                String filterId = ((MainActivity) activity).getCurrentFilterId();
                if (filterId != null) {
                    Analytics.sendEvent("Contents_Save", "image/jpeg", filterId);
                    Analytics.sendEvent("Filter","Filter_Item", filterId);
                }
            }
        }
    }

    /**
     * With stopOnMaxState set, the next maximum-state report from the GL view stops the recording
     * through MSG_TIMER. The camera is marked active and restarted.
     */
    public void pauseCameraState() {
        stopOnMaxState = true;
        applyCameraState(true, false);
        refreshCamera(true);
    }

    private void clearData() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "clearData");
        }
        // Resets the capture count and video data and re-enables the timer button, so the next
        // shot starts from an empty state.
        captureCount = 0;
        videoData.reset();
        isRecordMaxReached = false;
        timerButton.setEnabled(true);
        timerButton.setClickable(true);
        // Also re-enables the ratio button that onRecordingStarted disabled.
        updateRatioButton(true);
    }

    /**
     * Marks the camera inactive, attaches it to the GL view and restarts the preview.
     */
    private void readyToShoot() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "readyToShoot");
        }
        applyCameraState(false, false);
        glView.setCameraAttached(true);
        resumeCamera();
    }

    /**
     * Keeps the controller and the GL view in the same active state; showTextureView applies only
     * to the GL view.
     */
    private void applyCameraState(boolean active, boolean showTextureView) {
        cameraController.setActive(active);
        glView.setActive(active, showTextureView);
    }

    /**
     * Shows the camera controls and, once per switch, replaces the preview with the camera
     * fragment.
     */
    private void showCameraUI(boolean available) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "showCameraUI " + available + " " + controlFragment + " " + currentFragmentTag
                            + " " + glView.getVisibility());
        }
        // When the activity holds pending items, the display is redrawn from the current slots.
        if (slotManager != null && ((MainActivity) activity).hasPendingItems()) {
            List<SlotItemData> slots = slotManager.getSlots();
            int index = slots.size() - 1;
            for (; index >= 0; index--) {
                SlotItemData slot = slots.get(index);
                if (slot.model != null) {
                    break;
                }
            }
            updateToDisplayItem(false);
        }
        cameraControlLayout.setVisibility(View.VISIBLE);
        if (buttonLayout != null) {
            if (isDoodlingShowing()) {
                buttonLayout.setVisibility(View.GONE);
            } else {

                buttonLayout.setVisibility(View.VISIBLE);
            }
        }

        cameraControlLayout.refresh();

        // The switch back to the camera fragment happens only while started and the camera
        // fragment is not already current. This keeps the same transaction from running twice.
        if (isAlive() && isStarted.get()
                && !currentFragmentTag.equals(CameraFragment.TAG)) {

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // On the first switch, the camera fragment is taken from the activity and any stale
            // child with the same tag is removed in its own transaction.
            if (controlFragment == null) {
                controlFragment = ((MainActivity) activity).getCameraFragment();
                if (controlFragment != null) {
                    controlFragment.setShutterModeListener(this);
                    Fragment existFragment = getChildFragmentManager()
                            .findFragmentByTag(CameraFragment.TAG);
                    if (existFragment != null) {
                        getChildFragmentManager().beginTransaction().remove(
                                existFragment).commitAllowingStateLoss();
                    }
                }
                if (previewFragment != null) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "removePreviewFragment " + previewFragment);
                    }
                    transaction.remove(previewFragment);
                }
            } else {
                // Later switches show the existing camera fragment, remove the preview and
                // re-enable the shutter; available also resets the control UI.
                transaction.show(controlFragment);
                if (previewFragment != null) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "removePreviewFragment " + previewFragment);
                    }
                    transaction.remove(previewFragment);
                }
                controlFragment.setShutterEnabled(true);
                if (available) {
                    controlFragment.resetUI();
                }
            }

            // commit() throws IllegalStateException once the host has saved its state, so the
            // transaction is committed with commitAllowingStateLoss and the fragment switch still
            // happens.
            transaction.commitAllowingStateLoss();

            postInteractionTimeout("showCameraUI");

            currentFragmentTag = CameraFragment.TAG;

            ((MainActivity) activity).setCameraUiVisible(true);
        }
        updateBarVisibility(true);
    }

    /**
     * Hides the controls and bars, then adds a PhotoPreviewFragment over the camera fragment when
     * the camera fragment is current. The bundle passes the item flag, the doodling-only state,
     * intent mode, videoData and the ratio, and the idle timer is cancelled for the preview.
     */
    private void showCameraPreview(boolean capture) {
        updateBarVisibility(false);
        if (glView != null) {
            glView.clearOverlay();
        }
        cameraControlLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        if (isAlive() && isStarted.get() && currentFragmentTag.equals(CameraFragment.TAG)) {

            previewFragment = new PhotoPreviewFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("KeyItemSelected", capture);
            // Doodling-only means no sticker slots but a doodling selection.
            bundle.putBoolean("KeyDoodlingOnly", slotManager.isEmptyAndSelected());
            bundle.putBoolean("KeyIntentMode", !intentAction.equals(Intent.ACTION_MAIN));
            bundle.putParcelable("KeyLollicamData", videoData);
            bundle.putFloat("KeyCameraRatio", aspectRatio);
            // The tutorial flag is set on the first photo preview that has at least one slot.
            // After that photoTutorialShown stays true for this fragment.
            if (!photoTutorialShown) {
                if (slotManager != null && slotManager.getSlotCount() > 0) {
                    photoTutorialShown = true;
                    bundle.putBoolean("KeyTutorial", true);
                }
            }
            previewFragment.setArguments(bundle);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, previewFragment, "PreviewFragment");
            if (controlFragment != null && controlFragment.isVisible()) {
                transaction.hide(controlFragment);
            }
            transaction.commitAllowingStateLoss();

            cancelInteractionTimeout("showCameraUI");

            ((MainActivity) activity).setCameraUiVisible(false);

            currentFragmentTag = "PreviewFragment";
        }
    }

    /**
     * Video counterpart of showCameraPreview, with progress segments and the capture flag in place
     * of the item flags.
     */
    private void showVideoPreviewUI(boolean capture) {
        if (glView != null) {
            glView.clearItems();
            glView.clearOverlay();
        }
        cameraControlLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);

        if (isAlive() && isStarted.get()
                && currentFragmentTag.equals(CameraFragment.TAG)) {
            previewFragment = new VideoPreviewFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("KeyIntentMode", !intentAction.equals(Intent.ACTION_MAIN));
            bundle.putBoolean("KeyCapture", capture);
            bundle.putParcelable("KeyLollicamData", videoData);
            bundle.putFloat("KeyCameraRatio", aspectRatio);
            if (progressList != null) {
                bundle.putParcelableArrayList("KeyProgress", progressList);
            }
            // The tutorial flag goes to the first video preview only, until resetTutorial clears
            // it.
            if (!videoTutorialShown) {
                videoTutorialShown = true;
                bundle.putBoolean("KeyTutorial", true);
            }
            previewFragment.setArguments(bundle);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            if (controlFragment != null && controlFragment.isVisible()) {
                transaction.hide(controlFragment);
            }
            transaction.add(R.id.fragment_container, previewFragment, "PreviewFragment");
            transaction.commitAllowingStateLoss();

            cancelInteractionTimeout("showVideoPreviewUI");

            ((MainActivity) activity).setCameraUiVisible(false);

            currentFragmentTag = "PreviewFragment";
        }
    }

    /**
     * Marks the maximum as reached. Under a preview the camera and GL rendering stop; otherwise
     * the clips are merged on the UI thread, and then pause closes the recording while no pause
     * opens the preview.
     */
    public void onRecordMaxReached(final boolean pause) {
        isRecordMaxReached = true;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("PreviewFragment");
        if (fragment != null) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onRecordMaxReached ");
            }
            cameraController.stop();
            glView.stopRendering();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mergeClips();

                    if (pause) {
                        onRecordClosed();
                    } else {
                        startVideoPreview();
                    }
                }
            });
        }
    }

    /**
     * Removes the filter and stickers from the GL view.
     */
    private void clearEffects() {
        glView.clearFilter();
        glView.clearItems();
    }

    /**
     * Redraws with no stickers: the last filter with its saved strength and the vignette and blur
     * options, or no filter. The filter control is unmarked.
     */
    private void updateFilterUi() {
        glView.clearItems();
        String filter = null;
        if (slotManager.getLastInfo() != null) {
            filter = slotManager.getLastInfo().id;
        }
        if (filter != null) {
            int strength = AppPreferences.getInstance(context).
                    getFilterStrength(filter);
            glView.setFilter(filter);
            glView.setFilterStrength(strength);
            if (AppPreferences.getInstance(getContext()).isFilterVignettingSelected()) {
                glView.setVignette(true);
            }
            if (AppPreferences.getInstance(getContext()).isFilterBlurSelected()) {
                glView.setBlurVignette(true);
            }
        } else {
            glView.clearFilter();
        }

        if ( controlFragment != null && controlFragment.isVisible()) {
            controlFragment.setFilterSelected(false);
        }
    }

    /**
     * filterOnly redraws just the filter, its strength and the vignette options. Otherwise, with
     * no slots and no doodling, it falls back to updateFilterUi; with items it marks the control,
     * may reapply the filter, then sends each slot's id to the GL view and adds the doodling
     * sticker last.
     */
    private void updateToDisplayItemInternal(boolean filterOnly) {
        if (slotManager != null) {
            SLLog.d(TAG, "updateToDisplayItemInternal " + filterOnly + " " + slotManager.getSlotCount() + " " + slotManager.getSelectedInfo() + " " + slotManager.isTracked());
            if (filterOnly) {
                String filter = null;
                if (slotManager.getLastInfo() != null) {
                    filter = slotManager.getLastInfo().id;
                }
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "just filter " + filter);
                }
                if (filter != null) {
                    int strength = AppPreferences.getInstance(context).
                            getFilterStrength(filter);
                    glView.setFilter(filter);
                    glView.setFilterStrength(strength);
                } else {
                    glView.clearFilter();
                }

                if (AppPreferences.getInstance(getContext()).isFilterVignettingSelected()) {
                    glView.setVignette(true);
                }
                if (AppPreferences.getInstance(getContext()).isFilterBlurSelected()) {
                    glView.setBlurVignette(true);
                }
                return;
            }
            if (slotManager.getSlotCount() == 0
                    && slotManager.getSelectedInfo() == null) {
                updateFilterUi();
            } else {
                controlFragment.setItemSelected(true);

                // The filter is reapplied only when there is no primary slot or the slots are
                // tracked.
                if (slotManager.getPrimarySlot() == null || slotManager.isTracked()) {
                    if (slotManager.getLastInfo() != null) {
                        String filter = slotManager.getLastInfo().id;
                        if (filter != null) {
                            glView.setFilter(filter);
                        } else {
                            glView.clearFilter();
                        }
                    }
                }

                glView.clearItems();
                List<SlotItemData> list = slotManager.getSlots();
                // The first slot replaces whatever the GL view drew; later slots are added on top.
                for (int i = 0; i < list.size(); i++) {
                    SlotItemData data = list.get(i);
                    if (i == 0) {
                        glView.setItem(data.info.id);
                    } else {
                        glView.addItem(data.info.id);
                    }
                }

                // The doodling sticker is drawn through its first keyword, as the only item when
                // no slot exists.
                StickerInfo doodling = slotManager.getSelectedInfo();
                if (doodling != null) {
                    List<String> keywords = doodling.keywords;
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "doodling sticker " + keywords.size());
                    }
                    if (list.size() == 0) {
                        glView.setItem(keywords.get(0));
                    } else {
                        glView.addItem(keywords.get(0));
                    }
                }
            }
        }
    }

    /**
     * Always returns true. From another thread the redraw is posted to uiHandler, so it runs later
     * rather than before this returns.
     */
    public boolean updateToDisplayItem(final boolean filterOnly) {
        // Off the main thread the update is posted to the UI thread, since it touches views
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    SLLog.d(TAG, "updateToDisplayItem (posted)");
                    updateToDisplayItemInternal(filterOnly);
                }
            });
        } else {
            SLLog.d(TAG, "updateToDisplayItem");
            updateToDisplayItemInternal(filterOnly);
        }

        return true;
    }

    /**
     * position indexes the slot manager's list, not a panel cell.
     */
    public void deselectSticker(int position) {
        if (slotManager != null) {
            SlotItemData slot = slotManager.getSlot(position);
            if (slot != null) {
                removeItem(slot.row, slot.column);
            }
        }
    }

    /**
     * Returns at once when no slots exist. It unselects the cell and, if the slot is found,
     * removes its sticker label and the slot, then redraws.
     */
    private void removeItem(int row, int column) {
        if (slotManager != null && slotManager.getSlotCount() == 0) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "current item data is null.");
            }
            return;
        }
        itemSlot.unselectItem(row, column);
        int index = slotManager.indexOfSlot(row, column);
        if (index != -1) {
            // The label is removed before removeSlot, while the index still matches the slot list.
            controlFragment.deselectSticker(index, slotManager.getSlotNames());
            slotManager.removeSlot(index);
        }
        updateToDisplayItem(false);
    }

    private void unselectAll() {
        List<SlotItemData> slots = slotManager.getSlots();
        for (SlotItemData slot : slots) {
            itemSlot.unselectItem(slot.row, slot.column);
        }
        slotManager.clear();
        controlFragment.setLockedItemInfoVisible(false, 0);
    }

    /**
     * Unselects every slot cell, empties the slot manager and reapplies the saved strength of the
     * last filter.
     */
    public void resetItems() {
        List<SlotItemData> slots = slotManager.getSlots();
        for (SlotItemData slot : slots) {
            itemSlot.unselectItem(slot.row, slot.column);
        }
        slotManager.clear();
        controlFragment.setLockedItemInfoVisible(false, 0);

        StickerInfo info = AppPreferences.getInstance(context).getLastFilter();
        if (info != null) {
            int strength = AppPreferences.getInstance(context).
                    getFilterStrength(info.id);
            if (filterSlot != null) {
                filterSlot.setStrength(strength);
            }
            onStrengthChanged(strength);
        }
    }

    /**
     * Before the beauty panel opens, a pending refresh clears the filter and any active or
     * doodling item clears the stickers from the GL view.
     */
    private void updateCameraControls() {
        if (slotManager != null) {
            boolean hasItem = slotManager.getSlotCount() > 0
                    || slotManager.getSelectedInfo() != null;
            if (hasItem) {
                if (slotManager.isRefreshPending()) {
                    glView.clearFilter();
                }
                if (slotManager.hasActiveItem() || slotManager.getSelectedInfo() != null) {
                    glView.clearItems();
                }
            }
        }
    }

    /**
     * Stops the GL view's active state, adds the slot, unselects any slot that addSlot returns in
     * its place, marks the cell and sticker bar, then redraws.
     */
    private void selectItem(SlotItemData data) {
        glView.setActive(false, false);
        int row = data.row;
        int column = data.column;
        if (slotManager != null) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "selectItem " + data.info.id + " " + data.info.name);
            }
            SlotItemData oldData = slotManager.addSlot(data);
            if (oldData != null) {
                itemSlot.unselectItem(oldData.row, oldData.column);
            }

            // A negative row or column skips the cell and sticker bar updates but still adds the
            // slot.
            if (row >= 0 && column >= 0) {
                itemSlot.setItemSelected(row, itemSlot.getItemIndex(row, column));
                controlFragment.setStickers(slotManager.getSlotNames());
            }

            updateToDisplayItem(false);
        }
    }

    /**
     * Values of recordingStatus. isRecordingActive treats anything above RECORD_OFF as recording.
     */
    private static final int RECORD_OFF = 0;
    private static final int RECORD_ON = 1;
    private static final int RECORD_PAUSE = 2;
    private static final int RECORD_STOP = 3;

    // true while the front camera is in use
    private boolean frontFacing = false;

    /**
     * Time of the last GIF frame, used to keep frames at least 200 ms apart.
     */
    private long lastCaptureTime = 0;

    private boolean pendingCapture = false;

    private float previewScale = 0.0f;

    /**
     * Only a downloaded filter (locale normal) is stored as last info, saved to preferences,
     * optionally named on screen and drawn. Any other filter is stored as last info only. A null
     * filter is ignored, and the result is always true.
     */
    private boolean selectFilter(StickerInfo info, boolean text) {
        if (SLConfig.isDebug()) {
            SLLog.i(TAG, "select filter= " + info);
        }
        if (info != null) {
            if (TextUtils.equals(info.locale, "normal")) {
                SLLog.i(TAG, "selected filter= " + info.name);
                if (slotManager != null) {
                    slotManager.setLastInfo(info);
                }
                if (text) {
                    showText(info.name, 0);
                }
                AppPreferences.getInstance(context).setLastFilter(info);
                updateToDisplayItem(true);
            } else if (slotManager != null) {
                slotManager.setLastInfo(info);
            }
        }
        return true;
    }

    /**
     * Syncs the beauty button with the preference, restarts the camera and refreshes the GL view.
     */
    public void refreshCamera(boolean update) {
        if (controlFragment != null) {
            controlFragment.setBeautySelected(AppPreferences.getInstance(context).isFaceBeautifying());
        }
        cameraController.restart(update);
        glView.refreshView();
    }

    /**
     * Type 0 shows 60-size text with the text animation, and type 1 shows 100-size text with the
     * timer animation that ends with the view gone. Other types do nothing.
     */
    private void showText(String msg, int type) {
        if (type == 0) {
            animText.setVisibility(View.VISIBLE);
            animText.setTextSize(60);
            animText.setText(msg);

            Animation anim = AnimationUtils2.createAnimation(context, AnimationUtils2.TYPE_TEXT, animText);
            animText.startAnimation(anim);
        } else if (type == 1) {
            animText.setVisibility(View.VISIBLE);
            animText.setTextSize(100);
            animText.setText(msg);

            Animation anim = AnimationUtils.loadAnimation(context, R.anim.expand_timer_text);
            anim.setAnimationListener(AnimationUtils2.createAnimationListener(animText, View.GONE));
            animText.startAnimation(anim);
        }
    }

    private boolean isRecordingActive() {
        return recordingStatus > RECORD_OFF;
    }

    /**
     * Stopping counts as paused here.
     */
    private boolean isRecordingPaused() {
        return recordingStatus == RECORD_PAUSE || recordingStatus == RECORD_STOP;
    }

    private String getRecordingStatusText() {
        return getRecordingStateName(recordingStatus);
    }

    private void setRecordingStatus(int status) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setRecordingStatus " + getRecordingStateName(recordingStatus) + "->" + getRecordingStateName(status));
        }
        recordingStatus = status;
    }

    private int getRecordingStatus() {
        return recordingStatus;
    }

    /**
     * Runs nothing before the fragment is added or while recording. With recorded video it only
     * shows a toast. A second press during a countdown cancels it. A zero-second timer shoots at
     * once; otherwise buttons are disabled and, for example, 3 seconds starts
     * ShutterCountdownTimer(3000, 3).
     */
    public void startCountAndCapture() {
        if (!resumed && !isAdded()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "cancel startCountAndCapture");
            }
            return;
        }
        if (isRecordingActive()) {
            return;
        }

        if (videoData.getTotalDuration() == 0) {
            if (countdownTimer != null) {
                cancelCountdown();
            } else {
                // timer가 0이면 바로 촬영
                int second = getResources().getIntArray(R.array.timer_array)[timerIndex];

                if (second == 0) {
                    if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                        captureImage();
                    } else {
                        captureVideoShot();
                    }
                } else {
                    setButtonsEnabled(false);
                    countdownTimer = new ShutterCountdownTimer(second * 1000, second);
                    countdownTimer.start();
                }
            }
        } else {
            Toast toast = Toast.makeText(context, R.string.msg_not_available_capture, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The shutter stays disabled until the tap animation ends and flipCamera runs.
     */
    public void switchCameraUI(final View view) {

        if (controlFragment != null) {
            controlFragment.setShutterEnabled(false);
        }

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.icon_click);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flipCamera(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Toggles the facing on an open camera, resets the exposure and focus controls and reports
     * user flips. A visible flip button is then enabled only when more than one camera with the
     * new facing exists.
     */
    private void flipCamera(boolean isUser) {
        if (cameraController != null && cameraController.isOpened()) {
            frontFacing = !frontFacing;
            cameraController.setFacing(frontFacing ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK);

            if (controlFragment != null) {
                controlFragment.onCameraStateChanged(frontFacing);
            }

            if (cameraControlLayout != null) {
                cameraControlLayout.reset();
                cameraControlLayout.update();
            }
            if (isUser) {
                Analytics.sendEvent("Main", "Main_Flip_Camera", frontFacing ? "front" : "rear");
            }

            if (frontFacing) {
                if (flipButton.getVisibility() == View.VISIBLE) {
                    if (cameraController.getCameraCount(CameraInfo.CAMERA_FACING_FRONT) > 1) {
                        flipButton.setEnabled(true);
                    } else {
                        flipButton.setEnabled(false);
                    }
                }
            } else {
                if (flipButton.getVisibility() == View.VISIBLE) {
                    if (cameraController.getCameraCount(CameraInfo.CAMERA_FACING_BACK) > 1) {
                        flipButton.setEnabled(true);
                    } else {
                        flipButton.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Stops the running countdown and re-enables the buttons it disabled; a null timer is ignored.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            setButtonsEnabled(true);
        }
    }

    /**
     * Starts a GIF burst. It is skipped for video capture intents. It resets videoData with
     * location, records use of each selected sticker, sets watermark_1 as the label when stickers
     * exist, clears the countdown, disables the shutter, adds one clip entry and takes the first
     * frame without delay.
     */
    private void captureVideoShot() {
        if (intentAction.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        videoData.reset();
        if (locationProvider != null) {
            videoData.setLocation(locationProvider.getLocation());
        }

        if (slotManager != null && slotManager.getSlotCount() > 0) {
            List<SlotManager.SlotItemData> slots = slotManager.getSlots();

            boolean changed = false;

            for (SlotManager.SlotItemData data : slots) {
                int column = data.column;
                int row = data.row;

                StickerInfo info = this.itemSlot.getItem(row, column);

                // |= keeps changed true once any single update reports a change.
                changed |= ItemStore.getInstance(context).updateItem(info);
            }

            if (changed) {
                this.itemSlot.refresh();
            }

            String path = FileUtils.getWatermarkDir(activity) + "watermark_1.png";
            videoData.setLabel(path);
        }

        cancelCountdown();
        setButtonsEnabled(true);
        controlFragment.setShutterEnabled(false);

        captureCount = 0;

        glView.reset();

        videoData.addClip(-1, "");

        captureGifAndAnimation(true);
    }

    /**
     * Schedules one GIF frame. Later frames keep at least 200 ms from the previous one: a frame
     * asked for 150 ms after the last waits 50 ms, and one asked for after 250 ms waits 0.
     * captureCount rises when the frame is taken, not when it is scheduled.
     */
    private void captureGifAndAnimation(boolean start) {
        saveType = LollicamVideoData.SaveType.GIF;

        long duration = 0;
        long lastTime = System.currentTimeMillis() - lastCaptureTime;
        if (!start) {
            // keep at least 200ms between two shots
            if (lastTime < 200) {
                duration = 200 - lastTime;
            }
        }
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "captureGifAndAnimation " + start + " " + lastTime + " " + duration + " " + captureCount);
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "capture " + captureCount);
                }
                captureCount++;

                lastCaptureTime = System.currentTimeMillis();

                glView.capture(3);

                cameraControlLayout.startAnimation();
            }
        }, duration);
    }

    /**
     * Takes a still: skipped for video capture intents. It marks the camera active, stores
     * location, records use of non-geo stickers, has the GL view save to the temp file and
     * disables the shutter until the save finishes.
     */
    private void captureImage() {
        if (intentAction.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        applyCameraState(true, true);

        if (locationProvider != null) {
            videoData.setLocation(locationProvider.getLocation());
        }

        if (SLConfig.isDebug() && slotManager != null) {
            SLLog.d(TAG, "selected " + slotManager.getSlotCount());
        }
        if (slotManager != null && slotManager.getSlotCount() > 0) {
            List<SlotManager.SlotItemData> slots = slotManager.getSlots();

            boolean changed = false;

            for (SlotManager.SlotItemData data : slots) {
                int column = data.column;
                int row = data.row;

                // Geo category stickers are not updated in the item store.
                if (!isGeoCategory(row)) {
                    StickerInfo info = this.itemSlot.getItem(row, column);

                    changed |= ItemStore.getInstance(context).updateItem(info);
                }
            }

            if (changed) {
                this.itemSlot.refresh();
            }
        }

        // Every photo goes to the same temp file name, so each shot overwrites the last.
        String path = tempDir + "/picFile0.jpg";

        if (glView != null) {
            glView.saveImage(path, 3);
        }

        if (controlFragment != null) {
            controlFragment.setShutterEnabled(false);
        }

        cancelCountdown();
        setButtonsEnabled(true);

        cameraControlLayout.startAnimation();
    }

    /**
     * True only for an in-range index whose category title is Geo.
     */
    private boolean isGeoCategory(int categoryIndex) {
        return this.items != null && categoryIndex >= 0 && categoryIndex < this.items.size() && TextUtils.equals("Geo", this.items.get(categoryIndex).title);
    }

    /**
     * Names the output mp4 by timestamp, stops the camera preview, opens the video preview and has
     * the GL view flush the clips.
     */
    public void mergeClips() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "mergeClips");
        }
        String path = FileUtils.getVideoDir() + "/video_" + FileUtils.getTimestamp() + ".mp4";

        videoData.setVideoPath(path);
        cameraController.stopPreview();
        showVideoPreviewUI(false);
        glView.flush();
    }

    public void onClickFlashButton(View view) {
        flashButton.setSelected(!flashButton.isSelected());
        if (flashButton.isSelected()) {
            cameraController.setFlashEnabled(true);
            flashButton.startAnimation(AnimationUtils2.createAnimation(flashButton.getContext(), AnimationUtils2.TYPE_CLICK, flashButton));
        } else {
            cameraController.setFlashEnabled(false);
            flashButton.startAnimation(AnimationUtils2.createAnimation(flashButton.getContext(), AnimationUtils2.TYPE_CLICK, flashButton));
        }
        Analytics.sendEvent("Main", "Main_Flash", flashButton.isSelected() ? "1" : "0");
    }

    /**
     * Redraws items, resets the beauty panel and the shot data, re-enables the sticker bar, resets
     * the camera through the activity and shows the floating view.
     */
    private void closeBeautySlot() {
        updateToDisplayItem(false);

        beautySlot.reset();

        clearData();

        controlFragment.setStickerBarEnabled(true);

        ((MainActivity) activity).resetCamera();

        controlFragment.showFloatingView();
    }

    /**
     * Undoes the last clip and clears the maximum flag. With no clips left, the preview closes and
     * the controls reset; with clips left and a preview open, the preview restarts through
     * onRecordClosed. showToast adds a long-press hint.
     */
    public void removeClip(boolean showToast) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "remove clip " + videoData.getClipCount() + " " + videoData.getTotalDuration());
        }
        if (showToast) {
            Toast toastNotice = Toast.makeText(context, R.string.msg_please_long_click, Toast.LENGTH_SHORT);
            toastNotice.setGravity(Gravity.CENTER, 0, 0);
            toastNotice.show();
        }
        videoData.undo();

        isRecordMaxReached = false;

        long count = videoData.getClipCount();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "remove clip exist " + count);
        }
        if (count == 0) {
            hidePreview(false);

            clearData();

            controlFragment.resetUI();
        } else {
            if (isPreviewShowing()) {
                glView.setSpeedEnabled(false);

                onRecordClosed();
            }
        }
    }

    /**
     * Sums segment lengths; 0 when no recording has stopped yet.
     */
    private float getTotalProgress() {
        float progress = 0;
        if (progressList != null) {
            for (CircleProgressBar.Progress p : progressList) {
                progress += p.length;
            }
        }
        return progress;
    }

    /**
     * Returns false for image capture intents, a GL view not ready or not recordable, or no
     * control fragment. In NORMAL or MOVIE mode the clips share 15000 ms: at the cap it merges and
     * previews instead, audio-only clips get 3000 ms, and video gets what remains. Other modes use
     * 6000 ms. Example: 4000 ms recorded in NORMAL gives duration 11000. force resets the data
     * first and starts the capture animation.
     */
    public boolean startVideoRecording(boolean audioOnly, boolean force) {
        if (force) {
            videoData.reset();
        }

        saveType = LollicamVideoData.SaveType.VIDEO;

        if (intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)
                || !glView.isReady()
                || !glView.isRecordable()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "startVideoRecording canceled " + intentAction + " " + isRecordingActive() + " " + glView.isReady() + !glView.isRecordable());
            }
            return false;
        }

        if (controlFragment == null) {
            return false;
        }

        long duration;
        if (shutterMode == LollicamConstant.ShutterMode.NORMAL || shutterMode == LollicamConstant.ShutterMode.MOVIE) {
            // The clips share a 15000 ms total. At the limit, or once the maximum was reached,
            // the clips are merged instead and false is returned.
            if (getTotalProgress() >= 15000 || isRecordMaxReached) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "startVideoRecording reach max");
                }
                mergeClips();
                startVideoPreview();
                return false;
            }
            if (audioOnly) {
                if (videoData.getTotalDuration() >= 3000) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "startVideoRecording reach max");
                    }
                    onRecordMaxReached(true);
                    return false;
                }
                duration = 3000;
            } else {
                duration = 15000 - videoData.getTotalDuration();
            }
        } else {
            // Example: 2500 ms already recorded in GIF mode leaves 3500 ms.
            duration = 6000 - videoData.getTotalDuration();
        }

        controlFragment.setEnableButtons(false);

        if (locationProvider != null) {
            videoData.setLocation(locationProvider.getLocation());
        }

        // With no stickers the finished flag is reset only for the first clip. With stickers it is
        // set, and each sticker's use is recorded unless the clip is audio-only.
        if (slotManager == null || slotManager.getSlotCount() == 0) {
            if (videoData.getClipCount() == 0) {
                videoData.resetFinished();
            }
        } else {
            videoData.setFinished(true);

            if (!audioOnly) {
                List<SlotManager.SlotItemData> slots = slotManager.getSlots();

                boolean changed = false;

                for (SlotManager.SlotItemData data : slots) {
                    int column = data.column;
                    int row = data.row;

                    StickerInfo info = this.itemSlot.getItem(row, column);

                    changed |= ItemStore.getInstance(context).updateItem(info);
                }

                if (changed) {
                    this.itemSlot.refresh();
                }
            }
        }

        boolean recordStarted = false;

        this.isAudioOnly = audioOnly;
        if (audioOnly) {
            mediaRecorder.start();

            glView.startRecording(0, videoData.getOrientation(), duration, audioOnly, cameraController.isFrontCamera(), true, videoData.isFinished());
            videoData.addClip(0, "");
        } else {
            int videoIndex = videoData.getClipCount();
            // Each clip gets its own audio file, for example audio_2.mp3 for the third clip;
            // clearAsFirst deletes audio_0 up to the clip count.
            String audioPath = tempDir + "/audio_" + videoData.getClipCount() + ".mp3";
            videoData.addClip(0, audioPath);

            // A total duration of 0 means this is the first clip, which also runs the start
            // animation.
            if (videoData.getTotalDuration() == 0) {
                // the first clip fixes the orientation of the whole video
                int orientation = orientationSensor.getOrientation();

                videoData.setOrientation(orientation);

                glView.startRecording(videoIndex, orientation, duration, audioOnly, cameraController.isFrontCamera(), canStartRecording(), videoData.isFinished());

                recordStarted = true;
            } else {
                glView.startRecording(videoIndex, videoData.getOrientation(), duration, audioOnly, cameraController.isFrontCamera(), canStartRecording(), videoData.isFinished());
            }

            onRecordingStarted(recordStarted);
        }

        recordStartTime = Calendar.getInstance().getTimeInMillis();
        videoData.setShutterMode(shutterMode);
        setRecordingStatus(RECORD_ON);

        if (force) {
            postCaptureAnimation(0);
        }

        if (AppConfig.isCrashReportEnabled()) {
            Crashlytics.getInstance().core.setString("last_UI_action", "start_recording");
        }

        return true;
    }

    /**
     * Replaces any pending run with a single one after delay.
     */
    private void postCaptureAnimation(long delay) {
        uiHandler.removeCallbacks(captureAnimation);
        uiHandler.postDelayed(captureAnimation, delay);
    }

    private void cancelCaptureAnimation() {
        uiHandler.removeCallbacks(captureAnimation);
    }

    /**
     * Pulses the control layout every 200 ms until a preview shows or cancelCaptureAnimation
     * removes it.
     */
    private Runnable captureAnimation = new Runnable() {
        @Override
        public void run() {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "captureAnimation");
            }
            cameraControlLayout.startAnimation();

            if (!isPreviewShowing()) {
                postCaptureAnimation(200);
            }
        }
    };

    /**
     * The icon follows exact matches on aspectRatio: default is full, 0.75 is 3:4, anything else
     * 1:1.
     */
    private void updateRatioButton(boolean enable) {
        ratioButton.setClickable(enable);
        ratioButton.setEnabled(enable);
        if (aspectRatio == CameraController.DEFAULT_ASPECT_RATIO) {
            ratioButton.setImageResource(R.drawable.camera_ratio_full);
        } else if (aspectRatio == 0.75f) {
            ratioButton.setImageResource(R.drawable.camera_ratio_4to3);
        } else {
            ratioButton.setImageResource(R.drawable.camera_ratio_1to1);
        }
    }

    /**
     * Leaves delete mode, locks the timer and ratio buttons, cancels any countdown and starts the
     * recording UI.
     */
    private void onRecordingStarted(boolean animate) {
        controlFragment.setDeleting(false);

        // Timer and ratio button stay disabled while recording. stopVideoRecording re-enables
        // the control buttons.
        timerButton.setEnabled(false);
        timerButton.setClickable(false);
        updateRatioButton(false);
        cancelCountdown();

        controlFragment.startRecordingUI(animate);
        recordStartTime = Calendar.getInstance().getTimeInMillis();
    }

    public boolean isKeyRecording() {
        return isKeyRecording;
    }

    /**
     * Stops the current clip. Without now, a clip shorter than one second is stopped later
     * instead: after 400 ms the stop is posted again after 600 ms with now true. On stop it stores
     * the last clip duration, keeps the progress segments and finishes the media recorder on the
     * work thread, removing the clip with a toast if finishing fails.
     */
    public void stopVideoRecording(boolean now) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "stopVideoRecording " + now);
        }

        stopOnMaxState = false;

        messageHandler.removeMessages(MSG_TIMER);

        cancelCaptureAnimation();

        if (recordStartTime > 0) {

            long duration = Calendar.getInstance().getTimeInMillis() - recordStartTime;
            // a clip lasts at least one second
            if (!now && duration < 1000) {
                uiHandler.postDelayed(new NamedRunnable() {
                    @Override
                    protected void runTask() {
                        stopVideoRecording(true);
                    }
                }, 1000 - duration);
                return;
            }

            controlFragment.setEnableButtons(true);
            recordStartTime = 0;

            setRecordingStatus(RECORD_STOP);

            int[] times = glView.getClipTimes();

            // getClipTimes()[1] is stored as the last clip's duration.
            videoData.setLastClipDuration(times[1]);

            this.progressList = controlFragment.stopRecording();
            if (this.progressList != null) {
                for (CircleProgressBar.Progress p : this.progressList) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "stopRecording " + p.length + " " + p.start);
                    }
                }
            }

            workExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean finished = mediaRecorder.finish();

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!finished) {
                                removeClip(true);
                            }
                        }
                    });
                }
            });

            if (AppConfig.isCrashReportEnabled()) {
                Crashlytics.getInstance().core.setString("last_UI_action", "stop_recording");
            }
        }
    }

    /**
     * Shows the rate as text when zoom is set. In NORMAL mode a rate of 1.0 hides the GL view and
     * turns speed off, and other rates show it with that speed; other modes only set the speed.
     * Text that does not parse is logged and ignored.
     */
    public void setZoomSpeed(boolean zoom, String speed) {
        if (zoom) {
            showText(speed + "x", 0);
        }
        try {
            float rate = Float.parseFloat(speed);

            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                if (rate == 1.0f) {
                    glView.setVisibility(View.INVISIBLE);
                    glView.setSpeedEnabled(false);
                } else {
                    if (glView.getVisibility() != View.VISIBLE) {
                        glView.setVisibility(View.VISIBLE);
                    }
                    glView.setSpeed(rate);
                    glView.setSpeedEnabled(true);
                }
            } else {
                glView.setSpeed(rate);
            }
        } catch (NumberFormatException e) {
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "cannot parse Float: " + speed, e);
            }
        }
    }

    @Override
    public void onShutterModeChanged(LollicamConstant.ShutterMode mode) {
        this.shutterMode = mode;
    }

    @Override
    public void onRemoved(final int count, final int index, final String name) {
        // ContentsRemover calls from its own thread; the message and the cell change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRemoved(count, index, name);
            }
        });
    }

    /**
     * Several removals show the count before the message. One removal shows the item's icon in
     * front of the message when the file under the contents directory decodes. The panel cell is
     * refreshed in both cases.
     */
    private void showRemoved(int count, int index, String name) {
        if (count > 1) {
            Snackbar.make(activity.findViewById(android.R.id.content), count + getString(R.string.msg_remove_multiple_items), Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar bar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.msg_remove_one_item, Snackbar.LENGTH_SHORT);
            TextView message = bar.getView().findViewById(R.id.snackbar_text);
            Drawable drawable = Drawable.createFromPath(FileUtils.getContentsDir() + name);
            if (drawable != null) {
                // show the removed item's icon in front of the message
                drawable.setBounds(0, 0, message.getLineHeight(), message.getLineHeight());
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(" ");
                // The span covers only the single space appended before it, so the icon takes that
                // one character's place.
                builder.setSpan(new ImageSpan(drawable), builder.length() - 1, builder.length(), 0);
                builder.append(getString(R.string.msg_remove_one_item));
                bar.setText(builder);
            }
            bar.show();
        }
        itemSlot.refreshItem(index, 0);
    }

    /**
     * Shows the finish dialog.
     *
     * @param message
     *            the message
     */
    private void showFinishDialog(String message) {
        // The dialog appears only while the isStarted flag is set, and it cannot be dismissed by
        // cancelling.
        if (isStarted.get()) {
            DialogFragment dialog = LowMemoryDialog.newInstance(message, false);
            dialog.setCancelable(false);
            dialog.show(activity.getSupportFragmentManager(), "FinishDialog");
        }
    }

    private ImageButton modeButton;

    private boolean isRecording = false;

    /**
     * True in GIF mode, or when high-quality video is not recordable on this device.
     */
    public boolean canStartRecording() {

        return shutterMode == LollicamConstant.ShutterMode.GIF ||
                !AppPreferences.getInstance(context).isHighVideoQualityRecordable();
    }

    /**
     * Starts playback when the GL view is preview-only, canStartRecording holds or a preview is
     * showing. Otherwise the control gets a thumbnail of the last encoded clip, for example
     * encoded_video_2.mp4 when there are 3 clips. Status then returns to RECORD_OFF.
     */
    @Override
    public void onRecordClosed() {
        boolean saveVideo = glView.isPreviewOnly() || canStartRecording();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onRecordClosed " + videoData.getClipCount() + " " +
                    isRecordingPaused() + " " + getRecordingStatusText() + " " + saveVideo + " " + isPreviewShowing());
        }
        if (saveVideo || isPreviewShowing()) {
            startVideoPreview();
        }

        if (!saveVideo) {
            String videoFile = FileUtils.getVideoDir() + "/encoded_video_" + (videoData.getClipCount() - 1) + ".mp4";
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile, MediaStore.Images.Thumbnails.MINI_KIND);

            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "create thumbnail " + videoFile + " " + thumbnail);
            }
            controlFragment.setThumbnail(thumbnail);
        }
        setRecordingStatus(RECORD_OFF);
    }

    /**
     * getRecordingStateName names 4 as REC_CANCELING; in that state the status is left unchanged.
     * Otherwise a start notifies the activity and the status becomes 2, REC_RUNNING. The MSG_TIMER
     * stop is sent only when pauseCameraState asked for it.
     */
    @Override
    public void onRecordStateChanged(boolean isStartRecording, long currentTimeMillis, boolean isMaxState) {

        if (getRecordingStatus() != 4) {
            if (isStartRecording) {
                ((MainActivity) activity).onRecordStarted();
            }
            setRecordingStatus(2);
        }

        if (stopOnMaxState && isMaxState) {
            messageHandler.sendEmptyMessage(MSG_TIMER);
        }
    }

    /**
     * On the camera screen, a visible preview is resumed by type: a photo preview of video
     * restarts playback, a video preview restarts playback directly or replays its clips with
     * their speed and frame mode. With no preview the display is redrawn (unless beauty is open)
     * and the camera restarts.
     */
    @Override
    public void onSurfaceChanged(SurfaceTexture surfaceTexture) {
        boolean cameraScreen = ((MainActivity) activity).isCameraScreen();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onGLSurfaceChanged " + getUserVisibleHint() + " " + isResumed() + " " + cameraScreen);
        }

        if (cameraScreen) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (previewFragment != null && previewFragment.isVisible()) {
                        if (previewFragment.getName().equals("PhotoPreviewFragment")) {
                            if (TextUtils.equals(previewFragment.getMimeType(), "video/mp4")) {

                                startVideoPreview();
                            }
                        } else {
                            if (canStartRecording()) {
                                startVideoPreview();
                            } else {
                                SLLog.d(TAG, "restart video " + videoData.getClipCount());

                                if (videoData.getClipCount() > 0) {
                                    glView.setPlaying(false);
                                    // Replay runs off the UI thread, as in runnableStartVideo;
                                    // playing is cleared first.
                                    BackgroundExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            glView.playVideo(videoData.getClipCount(), videoData.getClips(), canStartRecording());
                                            glView.setSpeed(videoData.getPlaybackRate());
                                            glView.setFrameMode(videoData.getShutterMode());
                                            if (videoData.getPlaybackRate() != 1.0f) {
                                                glView.setSpeedEnabled(true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        if (!isBeautyVisible()) {
                            updateToDisplayItem(false);
                        }
                        readyToShoot();
                    }
                }
            });
        }
    }

    /**
     * In GIF mode each frame callback takes another frame until captureCount reaches 6. Then the
     * GIF path, mode, orientation and item flag are set, the video preview opens, capture stops
     * and the live preview resumes.
     */
    @Override
    public void onRawPictureTaken() {

        if (shutterMode == LollicamConstant.ShutterMode.GIF) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onRawPictureTaken " + captureCount);
            }
            if (captureCount < 6) {
                captureGifAndAnimation(false);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String gifPath = FileUtils.getGifDir() + "/animated_" + FileUtils.getTimestamp() + ".gif";
                        videoData.setVideoPath(gifPath);
                        videoData.setShutterMode(shutterMode);
                        videoData.setOrientation(orientationSensor.getOrientation());

                        if (slotManager != null && slotManager.getSlotCount() > 0) {
                            videoData.setHasItem(true);
                        }
                        showVideoPreviewUI(true);

                        glView.stopCapture();
                        glView.resumePreview();

                        if (controlFragment != null) {
                            controlFragment.setGifFlag(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ignored during a countdown or under a preview. An open item, beauty or filter panel is
     * closed. Otherwise, when the exposure control is hidden, exposure resets to 0 and the
     * activity menu is hidden, and the camera focuses at the tap or the control reports that focus
     * is unsupported.
     */
    @Override
    public void onSingleTapped(float x, float y) {
        if (countdownTimer != null) {
            return;
        }

        Fragment preview = getChildFragmentManager().findFragmentByTag("PreviewFragment");
        if (preview != null) {
            return;
        }

        int count = getChildFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            getChildFragmentManager().getBackStackEntryAt(count - 1).getName();
        }
        if (itemSlot.isVisible()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideItemSlot();
                }
            });
        } else if (isBeautyVisible()) {
            closeBeautySlot();
        } else {
            if (filterSlot != null && filterSlot.isVisible()) {
                hideFilterSlot();

            } else {
                if (!cameraControlLayout.isExposureVisible()) {
                    exposureValue = cameraControlLayout.setExposure(0.0f);

                    ((MainActivity) activity).setMenuVisible(false);
                }
                Analytics.sendEvent("Interaction", "Interaction_Tap");
                if (cameraController.isFocusSupported()) {
                    // Screen coordinates are turned a quarter turn into normalized camera
                    // coordinates. Example: a tap at x 270, y 960 on a 1080 x 1920 view gives fx
                    // 0.5 and fy 0.75.
                    float fx = y / glView.getHeight();
                    float fy = (glView.getWidth() - x) / glView.getWidth();
                    if (cameraController.focus(fx, fy)) {
                        cameraControlLayout.showFocus(x, y);

                    } else {
                        Point size = new Point();
                        activity.getWindowManager().getDefaultDisplay().getSize(size);
                        // When focus fails, the indicator is drawn at the horizontal middle and
                        // the bottom of the display.
                        cameraControlLayout.showFocus(size.x / 2, size.y);
                    }
                } else {
                    cameraControlLayout.showFocusFailed();
                }
            }
        }
    }

    /**
     * Ignored during a countdown. Otherwise buttons are disabled and the camera flips, and the
     * flip is not counted as a user flip in analytics.
     */
    @Override
    public void onDoubleTapped() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onDoubleClick");
        }
        if (countdownTimer != null) {
            return;
        }
        if (controlFragment != null) {
            controlFragment.setEnableButtons(false);
        }

        flipCamera(false);
        Analytics.sendEvent("Interaction", "Interaction_Double_Tap");

    }

    /**
     * A horizontal first stage of more than 30 dp is left alone. In stage 2 with the exposure
     * control shown, vertical drag sets exposure at 4 units per screen width, clamped to plus or
     * minus 2. Example: on a 1080 px wide screen, dy of -270 gives 1.0.
     */
    @Override
    public void onScrolled(int stage, float dx, float dy) {
        if (countdownTimer != null) {
            return;
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        if (!(stage == 1 && Math.abs(dx) > 30 * displayMetrics.density)) {
            if (stage == 2) {

                if (cameraControlLayout.isExposureVisible()) {
                    Point size = new Point();
                    activity.getWindowManager().getDefaultDisplay().getSize(size);
                    float value = -dy * 4 / size.x;

                    if (value > 2) {
                        value = 2;
                    }
                    if (value < -2) {
                        value = -2;
                    }
                    exposureValue = this.cameraControlLayout.setExposure(value);

                    glView.setExposure(exposureValue);
                }
            }
        }
    }

    /**
     * Pinch zoom steps by one only when the span changed by more than 20 since the last event;
     * smaller changes are ignored.
     */
    @Override
    public void onScaled(float x, float y, float start, float last, float current) {

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onPinch " + x + " " + y + " " + start + " " + last + " " + current);
        }
        if (countdownTimer != null) {
            return;
        }

        float threshold = 20;

        if (current - last > threshold) {

            if (SLConfig.isDebug()) {
                SLLog.i(TAG, "onPinch......zoom in");
            }
            this.cameraControlLayout.showZoom(x, y, current);

            this.cameraController.zoom(1);

        } else if (last - current > threshold) {

            if (SLConfig.isDebug()) {
                SLLog.i(TAG, "onPinch......zoom out");
            }
            this.cameraControlLayout.showZoom(x, y, current);

            this.cameraController.zoom(-1);
        }
    }

    /**
     * A mostly horizontal fling changes the filter when no item, doodling or beauty panel is open
     * and the exposure control is hidden. x1 > x2 means a leftward fling, which moves to the next
     * filter, and the filter panel is then shown.
     */
    @Override
    public void onFlinged(float x1, float x2, float velocityX, float velocityY) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onFling " + x1 + " " + x2 + " " + velocityX);
        }

        if (countdownTimer != null) {
            return;
        }

        if (cameraControlLayout.isExposureVisible()) {
            return;
        }

        if (x1 != x2 && (Math.abs(velocityY) < Math.abs(velocityX))) {
            if (itemSlot == null || !itemSlot.isVisible()) {
                if (doodlingFragment == null || !doodlingFragment.isVisible()) {
                    if (!isBeautyVisible()) {
                        boolean left = x1 > x2;
                        swipeFilterSlot(left);
                        showFilterSlot();
                    }
                }
            }
        }
    }

    /**
     * Without a network only a toast appears. Otherwise the filter is queued and its cell
     * refreshed to show the download.
     */
    private void downloadFilter(StickerInfo sticker, int index) {
        Analytics.sendEvent("Filter", "Filter_Download");
        if (!NetworkUtils.isNetworkAvailable(context)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (slotManager != null) {
                contentsDownloader.enqueue(new ItemSlot(sticker, true, index));
                filterSlot.refreshSlot(index);
            }
        }
    }

    /**
     * An order of -1 has no cell to refresh. When no filter was saved yet, a downloaded default
     * filter selects index 0 if it has the fixed id compared here, and index 1 otherwise.
     */
    private void handleFilterDownloaded(ItemSlot item, boolean success) {
        if (item.getOrder() != -1) {
            filterSlot.refreshSlot(item.getOrder());
        }

        StickerInfo lastItem = AppPreferences.getInstance(context).getLastFilter();
        if (item.isDefaultFilter() && lastItem == null) {
            if (TextUtils.equals(item.getInfo().id, "89e3aaf0-5e4a-11e8-8b78-5153f06b5f41")) {
                filterSlot.selectIndex(0);
                selectFilter(filterSlot.getItem(0), false);
            } else {
                filterSlot.selectIndex(1);
                selectFilter(filterSlot.getItem(1), false);
            }
        }
    }

    /**
     * Dismisses any progress dialog first. Filters go to handleFilterDownloaded. Stickers with a
     * negative row or column are ignored; others update their cell, and a landing-page launch
     * opens the landing sticker category.
     */
    @Override
    public void onDownloadFinished(ItemSlot item, boolean success) {
        stopProgressDialog();

        if (item.isFilter()) {
            SLLog.d(TAG, "onFilterDownloadCompleted " + item.getOrder() + " " + success + " " + filterSlot.getCurrentIndex());
            handleFilterDownloaded(item, success);
        } else {
            int category = item.getRow();
            int slot = item.getColumn();

            if (category < 0 || slot < 0) {
                return;
            }
            SLLog.d(TAG, "onDownloadCompleted: category=" + category + ", slot=" + slot + " " + success);
            if (success) {
                itemSlot.onItemDownloaded(category, slot);
            } else {
                // the downloader marked it "failed": the cell shows it to download again
                itemSlot.refreshItem(category, slot);
            }

            if (((MainActivity) activity).getLandingParams() != null) {
                showLandStickerSlot();
            }
        }
    }

    /**
     * Only while the slots have a trigger event. Bit 1 shows the mouth hint and takes precedence
     * over bit 2, the head hint, so 3 shows the mouth hint. No known bit cancels the current hint
     * toast. Showing a hint turns further hints off.
     */
    @Override
    public void onTriggerEvent(int triggerEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (slotManager != null && slotManager.hasTriggerEvent()) {
                    int stringId = -1;
                    if ((triggerEvent & 1) != 0) {
                        stringId = R.string.trigger_event_mouth;
                    } else if ((triggerEvent & 2) != 0) {
                        stringId = R.string.trigger_event_head;
                    } else {
                        if (triggerToast != null) {
                            triggerToast.cancel();
                            triggerToast = null;
                        }
                    }
                    if (stringId != -1) {
                        triggerToast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
                        triggerToast.setGravity(Gravity.CENTER, 0, 0);
                        triggerToast.show();
                        // Once a hint has been shown, further trigger hints are turned off through
                        // slotManager.
                        slotManager.setTriggerHintEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Failure on the camera screen waits 800 ms and shows the error dialog only if the camera is
     * still not running and the fragment is not paused. Success stores the preview size with
     * height first and width second, sets the GL camera parameters, crop and view area on the
     * view's thread, resets zoom and matches flash to the hardware.
     */
    @Override
    public void onReadyCamera(boolean isReady, boolean hasFlash) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onReadyCamera " + isReady);
        }
        if (!isReady) {
            if (((MainActivity) activity).isCameraScreen()) {
                uiHandler.postDelayed(new NamedRunnable() {
                    @Override
                    protected void runTask() {

                        if (!cameraController.isRunning() && !isPaused) {
                            showCameraErrorDialog();
                        } else {
                            if (SLConfig.isDebug()) {
                                SLLog.w(TAG, "error but camera is already running?");
                            }
                        }
                    }
                }, 800);
            }
        } else {

            videoData.setSize(cameraController.getPreviewSize().height, cameraController.getPreviewSize().width);

            this.glView.post(new Runnable() {
                @Override
                public void run() {

                    // isFirstReady starts true and is cleared 500ms after the first ready
                    // callback, so only the first callback hides the splash.
                    if (((MainActivity) activity).isCameraScreen() && isFirstReady) {
                        ((MainActivity) activity).hideSplash();
                    }

                    if (controlFragment != null) {
                        controlFragment.setEnableButtons(true);
                    }

                    Point point = new Point();
                    activity.getWindowManager().getDefaultDisplay().getRealSize(point);

                    glView.setCameraParams(point.x, point.y,
                            cameraController.getCameraId(),
                            cameraController.getPreviewSize(),
                            cameraController.getDisplayOrientation());

                    glView.setPreviewRect(getCropRect(), aspectRatio);

                    // 150 dp is the menu height used when no control fragment exists.
                    int height = DeviceUtils.dpToPx(context, 150);
                    height = (controlFragment != null) ? controlFragment.getMenuHeight() : height;
                    glView.setViewArea(((MainActivity) activity).getTopMargin(), activity.getWindowManager().getDefaultDisplay().getHeight() - height);

                    glView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isFirstReady = false;
                        }
                    }, 500);
                }
            });



            cameraController.zoom(0);
            runOnUiThread(new NamedRunnable() {
                           @Override
                           protected void runTask() {
                               flashButton.setClickable(hasFlash);
                               flashButton.setEnabled(hasFlash);

                               // The flash state follows the button's selection, so a flip keeps
                               // the user's choice.
                               cameraController.setFlashEnabled(flashButton.isSelected());
                           }
                       }
            );
        }
    }


    public float getPreviewX() {
        if (glView != null) {
            return glView.getX();
        }
        return 0;
    }

    public int getPreviewHeight() {
        if (glView != null) {
            return glView.getMeasuredHeight();
        }
        return 0;
    }

    public int getTopBarHeight() {
        if (topBar != null) {
            return topBar.getLayoutParams().height;
        }
        return 0;
    }

    @Override
    public void onPreviewReset() {
        glView.setPreviewActive(true);
    }

    @Override
    public void onCloseCamera(boolean closed) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onCloseCamera " + closed);
        }
        if (closed) {
            glView.setPreviewActive(false);
        }
    }

    /**
     * With video restricted by the slots, the shutter is disabled while video is enabled.
     */
    @Override
    public void onRecordingChanged(boolean isVideoEnabled) {
        if (slotManager != null && slotManager.isVideoRestricted()) {
            controlFragment.setShutterEnabled(!isVideoEnabled);

        }
    }

    @Override
    public void setControlsVisible(final boolean visible) {
        runOnUiThread(new NamedRunnable() {
            @Override
            protected void runTask() {
                cameraControlLayout.setControlsVisible(visible);
            }
        });
    }


    /**
     * Hides the bars and replaces any pending start with a single runnableStartVideo.
     */
    public void startVideoPreview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBarVisibility(false);
            }
        });

        uiHandler.removeCallbacks(runnableStartVideo);
        uiHandler.post(runnableStartVideo);
    }

    private boolean pendingFlag = false;

    /**
     * Three outcomes. A capture intent copies the photo to a new file in the save directory, or to
     * EXTRA_OUTPUT when that lies outside app data, returns OK and finishes. Without auto save, in
     * GIF mode, or for the last shot with plain stickers, the photo preview opens. Otherwise the
     * photo is saved directly and a shrinking thumbnail animates away.
     */
    @Override
    public void onSavedPicture(final String path, final boolean isLast) {

        final CameraRatioType cameraRatio = ((MainActivity) activity).cameraRatio;
        orientationSensor.getOrientation();
        final boolean hasIdSlot = slotManager.hasIdSlot();
        final boolean isEmptyAndSelected = slotManager.isEmptyAndSelected();

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onSavedPicture " + path + " " + isLast);
        }

        if (intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            FileUtils.ensureDirectories();

            String outputPath = FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg";
            if (outputUri != null) {
                String requestedPath = outputUri.getPath();
                // isOutsideAppData keeps the copy from landing inside the app's own data
                // directory.
                if (requestedPath != null && isOutsideAppData(requestedPath)) {
                    outputPath = requestedPath;
                }
            }

            FileUtils.copyFile(path, outputPath, true);

            Intent intent = new Intent();
            activity.setResult(Activity.RESULT_OK, intent);

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearData();
                }
            });

            activity.finish();
        } else if (!AppPreferences.getInstance(context).isAutoSaveEnabled() || (!isEmptyAndSelected && !hasIdSlot && isLast) || shutterMode == LollicamConstant.ShutterMode.GIF) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoData.setFinished(isLast);
                    videoData.setShutterMode(shutterMode);
                    videoData.setOrientation(orientationSensor.getOrientation());
                    showCameraPreview(isLast);
                }
            });

            cameraController.resumePreview();
        } else {
            if (!DeviceUtils.hasEnoughMemory(context)) {
                if (isAlive()) {
                    final DialogFragment dialog = LowMemoryDialog.newInstance(getString(R.string.msg_low_memory), false);
                    dialog.setCancelable(false);
                    dialog.show(activity.getSupportFragmentManager(), "FinishDialog");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyCameraState(false, false);
                            controlFragment.setShutterEnabled(true);
                        }
                    });
                }
            } else {
                Analytics.sendEvent("Contents_Save", "image/jpeg", "null");
                if (slotManager != null && slotManager.getSelectedInfo() != null) {
                    Analytics.sendEvent("Contents_Save", "image/jpeg", slotManager.getSelectedInfo().id);
                    Analytics.sendEvent("Filter", "Filter_Item", slotManager.getSelectedInfo().id);
                }

                FileUtils.ensureDirectories();

                final double[] coords = videoData.getCoordinates();

                // Plain stickers: the photo is copied and tagged with the coordinates. Doodling or
                // id slots instead go through SavingAsyncTask with a random watermark.
                if (!isEmptyAndSelected && !hasIdSlot) {
                    final String outputPath = FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg";
                    FileUtils.copyFile(path, outputPath, true);
                    new PhotoSaveTask(outputPath, coords).execute();

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            clearData();
                        }
                    });
                } else {
                    videoData.setSaveType(LollicamVideoData.SaveType.IMAGE);
                    videoData.setThumbnailPath(FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg");

                    int max = FileUtils.getWatermarkCount(activity);
                    int min = 1;
                    // nextInt(max - min + 1) + min picks 1 to max inclusive; with 3 watermarks,
                    // watermark_1 to watermark_3. getWatermarkCount must be at least 1, as nextInt
                    // throws for a bound of 0.
                    int watermarkId = new Random().nextInt(max - min + 1) + min;

                    String watermarkPath = FileUtils.getWatermarkDir(activity) + "watermark_" + watermarkId + ".png";
                    videoData.setLabel(watermarkPath);

                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "onSavedPicture " + videoData.getSaveType());
                    }

                    new SavingAsyncTask(activity, new SavingAsyncTask.SaveCallback() {
                        @Override
                        public void onSaved(@Nullable String filepath) {
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoData);
                }

                applyCameraState(true, true);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCapturePreview(path, new Callback() {
                            @Override
                            public void onAction() {
                            }
                        });
                    }
                });

                showText(null, 1);

                Analytics.sendEvent("MediaType", "image", true);
            }
        }
    }

    @Override
    public void setVideoSize(int width, int height) {
        videoData.setSize(width, height);
    }

    /**
     * Compares canonical paths, so links and .. segments are resolved first. Appending the
     * separator keeps a sibling such as D2 from matching data directory D, while D itself and
     * anything under it count as inside. An IOException counts as inside.
     */
    private boolean isOutsideAppData(String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return !target.equals(dataDir) && !target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void recycleBitmaps() {
        synchronized (bitmapCache) {
            for (Bitmap bitmap : bitmapCache) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    /**
     * Maps the exact aspectRatio back to a type; without a controller it reports full.
     */
    public CameraRatioType getCameraRatio() {
        if (cameraController != null) {
            if (aspectRatio == CameraController.DEFAULT_ASPECT_RATIO) {
                return CameraRatioType.RATIO_FULL;
            }
            if (aspectRatio == 0.75F) {
                return CameraRatioType.RATIO_3_TO_4;
            }
            return CameraRatioType.RATIO_1_TO_1;
        }
        return CameraRatioType.RATIO_FULL;
    }

    /**
     * Decodes the saved photo on the work thread at a quarter of each side (a 4000 x 3000 file
     * gives 1000 x 750), then on the UI thread slides it down by the display height while
     * shrinking it toward its bottom centre over 300 ms. Afterwards the camera is marked inactive
     * and the shutter enabled.
     */
    private void showCapturePreview(final String path, final Callback callback) {
        recycleBitmaps();

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SLConfig.isDebug()) SLLog.d(TAG, "MSG_SHOW_PHOTO " + path);

                File image = new File(path);
                if (image.exists()) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "start capture animation " + image.getPath());
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    final Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), options);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                previewImage.setVisibility(View.VISIBLE);
                                previewImage.setImageBitmap(bitmap);
                                previewImage.clearAnimation();

                                Display display = getActivity().getWindowManager().getDefaultDisplay();
                                final int height = display.getHeight();

                                AnimationSet set = new AnimationSet(true);
                                set.setFillAfter(true);
                                set.setDuration(300);
                                set.addAnimation(new TranslateAnimation(0, 0, 0, height));
                                set.addAnimation(new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f));
                                set.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        callback.onAction();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                previewImage.setAnimation(set);
                            }

                            applyCameraState(false, false);
                            controlFragment.setShutterEnabled(true);
                        }
                    });
                }
            }
        });

    }

    @Override
    public void refreshFooter() {
        if (previewFragment != null) {
            previewFragment.refresh();
        }
    }

    /**
     * Turns a view about its centre at a constant speed over 300 ms and keeps the final angle.
     */
    private void rotateView(int fromAngle, int toAngle, View view) {
        final float centerX = 0.5f;
        final float centerY = 0.5f;
        long durationMillis = 300;

        RotateAnimation rotateAnimation = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, centerX, Animation.RELATIVE_TO_SELF, centerY);
        rotateAnimation.setDuration(durationMillis);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        view.startAnimation(rotateAnimation);
    }

    /**
     * The controller learns the new orientation at once. The button and text rotation waits until
     * the refresh button has a size.
     */
    @Override
    public void onOrientationChanged(final OrientationSensor.ScreenOrientation previous, final OrientationSensor.ScreenOrientation current) {
        if (cameraController != null) {
            cameraController.setOrientation(current.value);
        }

        Runnable animation = new Runnable() {
            @Override
            public void run() {
                int currentValue = current.value;
                int previousValue = previous.value;

                // Maps orientation index to a start angle: 0→90, 1→180, 2→270, 3→0. The two wrap
                // cases below make a 3↔0 change turn one quarter, not three. For 3→0, currentValue
                // becomes 4, so toAngle = (4-3)*90 + 0 = 90. For 0→3, previousValue becomes 4, so
                // toAngle = (3-4)*90 + 90 = 0.
                int fromAngle = (90 + (previousValue) * 90) % 360;
                if(previousValue == 3 && currentValue == 0){
                    currentValue = 4;
                }
                else if(previousValue == 0 && currentValue == 3){
                    previousValue = 4;
                }
                int toAngle = (currentValue - previousValue) * 90 + fromAngle;

                if (flipButton.getVisibility() == View.VISIBLE) {
                    rotateView(fromAngle, toAngle, flipButton); //flip
                }
                rotateView(fromAngle, toAngle, flashButton); //flash
                rotateView(fromAngle, toAngle, ratioButton); //ratio
                rotateView(fromAngle, toAngle, timerButton); //timer
                rotateView(fromAngle, toAngle, refreshButton); //refresh

                animText.setRotation(toAngle);

                if (controlFragment != null) {
                    controlFragment.startOrientationAnimation(fromAngle, toAngle);
                }
            }
        };

        // A zero width or height means the buttons are not laid out yet, so the animation is
        // posted to run after layout.
        int w = refreshButton.getWidth();
        int h = refreshButton.getHeight();
        if (w == 0 || h == 0) {
            refreshButton.post(animation);
        } else {
            animation.run();
        }
    }

    /**
     * Same stop as MSG_TIMER, for callers outside the recording flow.
     */
    public void stopRecordingIfStarted() {
        if (recordStartTime > 0) {
            stopVideoRecording(true);
            onRecordMaxReached(false);
            ((MainActivity) activity).setRecordingState(false);
        }
    }

    /**
     * 3D stickers are refused while the GL view is not ready. Otherwise, on the work thread: a
     * downloaded sticker toggles its slot on the UI thread, replacing all slots in single mode or
     * adding in multi mode. A sticker that is neither downloaded nor downloading is queued for
     * download when a network exists.
     */
    @Override
    public void onSlotItemClick(final StickerInfo info, final int index, final int pos) {
        if (glView != null && !glView.isReady() && TextUtils.equals(info.type, "3D")) {
            Toast.makeText(getActivity(), R.string.sticker_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.equals(info.locale, "normal")) {
                    ((MainActivity) activity).applyExtras(null);

                    SLLog.i(TAG, "onSlotItemClick " + index + " " + pos + " " + info.position);

                    if (slotManager != null) {
                        final int position;
                        // Category 0 uses the clicked position; other categories use the sticker's
                        // own position.
                        if (index == 0) {
                            position = pos;
                        } else {
                            position = info.position;
                        }
                        final SlotManager.SlotItemData itemData = slotManager.createSlot(info, index, position);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clicking an already selected sticker removes it instead of
                                // adding it again.
                                if (slotManager.indexOfSlot(index, position) >= 0) {
                                    removeItem(index, position);

                                    if (controlFragment != null && !controlFragment.isFloatingShowing()) {
                                        controlFragment.hideFloating();
                                    }
                                } else {
                                    if (controlFragment != null && !controlFragment.isFloatingShowing()) {
                                        controlFragment.hideFloating();
                                    }
                                    if (!slotManager.isMultiSlot()) {
                                        resetItems();
                                        controlFragment.clearStickers();
                                        selectItem(itemData);
                                    } else {
                                        if (index > -1 && pos > -1) {
                                            controlFragment.setStickerBarVisibility(View.VISIBLE);
                                        }
                                        SLLog.v("ItemSlot", "index=" + index + ", pos=" + pos + ", id=" + info.id);
                                        slotManager.clearIfInvalid();
                                        selectItem(itemData);
                                    }
                                }
                            }
                        });
                    }
                } else if (!TextUtils.equals(info.locale, "downloading")) {
                    // handle Download
                    Analytics.sendEvent("Sticker", "Sticker_Download");

                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // enqueue returns false for an item it does not accept; only
                                // accepted items are logged and shown as downloading.
                                if (contentsDownloader.enqueue(new ItemSlot(info, index, pos))) {
                                    if (itemSlot.isMarketingCategory(index)) {
                                        boolean isMarketing = AppPreferences.getInstance(context).isMarketingAmwayRegistered();
                                        String code = AppPreferences.getInstance(context).getMarketingAmwayCode();
                                        if (isMarketing && !code.isEmpty()) {
                                            PartnerAnalytics.getInstance(context).logStickerDownload(info.id, true);
                                        } else {
                                            PartnerAnalytics.getInstance(context).logStickerDownload(info.id, false);
                                        }
                                    }
                                    PartnerAnalytics.getInstance(context).logEventWithParam("STICKER_DOWNLOAD", "STICKER_ID", info.id);

                                    SLLog.d(TAG, "onSlotItemClick: Download item category=" + index + ", slot=" + pos);
                                    itemSlot.startDownload(index, pos);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Both cases ask for confirmation first. In category 0, ids starting with ID_ are deselected,
     * deleted through ContentsManager and their folder removed in the background. In other
     * categories a downloaded sticker is marked need_download, queued on contentsRemover and
     * deselected.
     */
    @Override
    public void onSlotItemRemove(final StickerInfo info, final int index, final int pos) {
        // Remove Slot Item
        if (index == 0) {
            if (info.id != null && info.id.startsWith("ID_")) {
                Runnable removeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "remove doodling contents");
                        }
                        if (slotManager != null) {
                            int slotIndex = slotManager.indexOfSlot(index, pos);
                            if (slotIndex >= 0) {
                                deselectSticker(slotIndex);
                            }

                            if (ContentsManager.getInstance(context).deleteItem(info)) {
                                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.msg_remove_one_item, Snackbar.LENGTH_SHORT);
                                TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
                                Drawable thumb = Drawable.createFromPath(info.thumbnail);
                                if (thumb != null) {
                                    thumb.setBounds(0, 0, text.getLineHeight(), text.getLineHeight());
                                    SpannableStringBuilder sb = new SpannableStringBuilder();
                                    sb.append(" ");
                                    ImageSpan span = new ImageSpan(thumb);
                                    sb.setSpan(span, sb.length() - 1, sb.length(), 0);
                                    sb.append(getString(R.string.msg_remove_one_item));
                                    snackbar.setText(sb);
                                }
                                snackbar.show();

                                itemSlot.clearSelection();

                                BackgroundExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtils.deleteDirectory(FileUtils.getContentsDir() + info.id + "/", true);
                                    }
                                });
                            }
                        }
                    }
                };

                String message = getString(R.string.dial_remove_file);
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setCallback(removeRunnable);
                confirmDialog.setup(message, null, 1);
                confirmDialog.show(getFragmentManager().beginTransaction(), "deleteContentsDialog");
            }
        } else {
            if (info.locale.equals("normal")) {
                Runnable removeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (slotManager != null) {
                            itemSlot.setSlotState(index, pos, "need_download");
                            contentsRemover.enqueueRemoval(index, info);

                            int removePosition = index == 0 ? pos : info.position;
                            int slotIndex = slotManager.indexOfSlot(index, removePosition);
                            if (slotIndex >= 0) {
                                deselectSticker(slotIndex);
                            }
                        }
                    }
                };

                String message = getString(R.string.dial_remove_file);
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setCallback(removeRunnable);
                confirmDialog.setup(message, null, 1);
                confirmDialog.show(getFragmentManager().beginTransaction(), "deleteContentsDialog");
            }
        }
    }

    /**
     * Shows the marketing code dialog; dismissing it restores the panel's slots.
     */
    @Override
    public void onMarketingCategorySelected(final ItemData itemData) {
        String marketingCode = AppPreferences.getInstance(context).getMarketingAmwayCode();
        MarketingDialogFragment dialogFragment = MarketingDialogFragment.newInstance(marketingCode);
        dialogFragment.setCancelable(false);
        dialogFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                itemSlot.restoreSlots();
            }
        });
        dialogFragment.show(getFragmentManager(), "MarketingDialogFragment");


    }

    /**
     * Without a network the button is unselected again and nothing is queued.
     */
    @Override
    public void onDownloadAllClick(View btnLoadAll, int index) {
        Analytics.sendEvent("Sticker", "Sticker_Download_All");

        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(activity, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
            btnLoadAll.setSelected(false);
            return;
        }
        downloadCategoryItems(index);
    }

    private boolean recordingStarted = false;
    /**
     * Set once the saved filter has been selected on the panel, or the first-run downloads queued,
     * so later reloads leave the selection alone.
     */
    private boolean filterSelectionRestored = false;

    /**
     * A negative category is ignored. Items whose locale is "normal" or "downloading" are skipped.
     * Analytics and the slot's download state are updated only when contentsDownloader.enqueue()
     * accepts the item.
     */
    private void downloadCategoryItems(int category) {
        if (category < 0) {
            return;
        }
        boolean isMarketing = itemSlot.isMarketingCategory(category);
        for (StickerInfo content : items.get(category).items) {
            if (!TextUtils.equals(content.locale, "normal") &&
                    !TextUtils.equals(content.locale, "downloading")) {
                // The cell index is looked up from the item's position in its category.
                int slot = itemSlot.getItemIndex(category, content.position);
                ItemSlot slotItem = new ItemSlot(content, category, slot);
                if (contentsDownloader.enqueue(slotItem)) {
                    if (isMarketing) {
                        boolean isRegistered = AppPreferences.getInstance(context).isMarketingAmwayRegistered();
                        String marketingCode = AppPreferences.getInstance(context).getMarketingAmwayCode();
                        if (isRegistered && !marketingCode.isEmpty()) {
                            PartnerAnalytics.getInstance(context).logStickerDownload(content.id, true);
                        } else {
                            PartnerAnalytics.getInstance(context).logStickerDownload(content.id, false);
                        }
                    }

                    PartnerAnalytics.getInstance(context).logEventWithParam("STICKER_DOWNLOAD",
                            "STICKER_ID", content.id);

                    SLLog.d(TAG, "onSlotDownloadAll: Download item category=" + category + ", slot=" + content.position + " " + slot);
                    itemSlot.startDownload(category, slot);
                }
            }
        }
    }

    /**
     * A marketing category limits the list to that one category, which may be empty when it is not
     * found. Otherwise all categories are read, honoring the contents test mode.
     */
    private List<ItemData> getCategories(String marketingCategory) {
        if (marketingCategory != null && marketingCategory.length() > 0) {
            List<ItemData> categories = new ArrayList<>();
            ItemData item = ContentsDatabase.getInstance().getCategory(marketingCategory);
            if (item != null) {
                SLLog.d(TAG, "getCategories (marketing) " + item.title + " " + marketingCategory);
                categories.add(item);
            } else {
                SLLog.d(TAG, "getCategories (marketing) none");
            }
            return categories;
        } else {
            boolean isTestMode = AppPreferences.getInstance(context).isContentsTestMode();
            return ContentsDatabase.getInstance().getCategories(isTestMode);
        }
    }

    /**
     * A null floats list leaves both maps unchanged; when floats is non-null, groups must be
     * non-null too.
     */
    private void updateFloatingModels(List<FloatingButton> floats, List<FloatingButtonGroup> groups) {
        if (floats != null) {
            synchronized (floatingLock) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "update floating models " + floats.size());
                }
                floatingEffectModels.clear();
                for (FloatingButton model : floats) {
                    floatingEffectModels.put(model.id, model);
                }
                floatingGroupModels.clear();
                for (FloatingButtonGroup group : groups) {
                    floatingGroupModels.put(group.id, group);
                }
            }
        }
    }

    /**
     * Passes each thumbnail URI to imagePipeline only when downloadImage is set.
     */
    private void prefetchItemImages(List<StickerInfo> items, boolean downloadImage) {
        for (StickerInfo item : items) {
            if (downloadImage) {
                imagePipeline.prefetchToDiskCache(ImageRequest.fromUri(item.thumbnail), null);
            }
        }
    }

    private boolean containsItemId(List<StickerInfo> items, String id) {
        for (StickerInfo item : items) {
            if (TextUtils.equals(item.id, id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads categories, available and enabled filters and floating buttons from storage. It marks
     * new filters from remote config, may move the remote default filter to the front on first
     * run, adds the default category, prefetches images when asked, then posts the panel updates
     * to the UI thread.
     */
    private void reloadItemLists(String marketingCategory, final boolean downloadImage) {
        final List<ItemData> categories = getCategories(marketingCategory);
        List<StickerInfo> filterItems = ContentsDatabase.getInstance().getAvailableFilters();
        List<StickerInfo> defaultItems = ContentsDatabase.getInstance().getEnabledFilters();
        ArrayList<FloatingButton> floatingButtons = FloatingButtonStorage.getInstance(context).getFloatingButtons();
        ArrayList<FloatingButtonGroup> floatingGroups = FloatingButtonStorage.getInstance(context).getFloatingGroups();

        if (filterItems != null && !filterItems.isEmpty()) {

            String filters = FirebaseRemoteConfig.getInstance().getString("new_filter");
            String defaultFilter = FirebaseRemoteConfig.getInstance().getString("default_filter");

            Set<String> filterHashSet = new HashSet<>();
            if (filters != null) {
                try {
                    // A comma-separated list, so "a,b" marks the filters with ids a and b as new.
                    String[] separated = filters.split(",");
                    SLLog.d(TAG, "new filter " + filters + " " + separated.length);
                    if (separated != null && separated.length > 0) {
                        for (int i = 0; i < separated.length; i++) {
                            filterHashSet.add(separated[i]);
                        }
                    }
                } catch (Throwable t) {
                    if (AppConfig.isCrashReportEnabled()) {
                        Crashlytics.getInstance().core.log("new filter parsing failed!");
                        Crashlytics.logException(t);
                    }
                }
            }

            List<StickerInfo> injectedList = new ArrayList<>();

            // 이미지 프리페치
            prefetchItemImages(filterItems, downloadImage);
            prefetchItemImages(defaultItems, downloadImage);

            // 새 필터 표시
            for (StickerInfo content : defaultItems) {
                if (filterHashSet.contains(content.id)) {
                    content.selected = true;
                }
            }

            // A null last filter means none was saved. That case gets the same first-run handling
            // as isFirstRun.
            StickerInfo lastFilter = AppPreferences.getInstance(context).getLastFilter();

            for (StickerInfo content : filterItems) {
                // 기본 필터를 사용 목록 맨 앞으로 옮김
                if ((isFirstRun || lastFilter == null) && (defaultFilter != null && !TextUtils.equals(defaultFilter, "89e3aaf0-5e4a-11e8-8b78-5153f06b5f41"))) {
                    if (TextUtils.equals(defaultFilter, content.id)) {
                        if (!containsItemId(defaultItems, content.id)) {
                            defaultItems.add(0, content);
                            ContentsDatabase.getInstance().setFilterEnabled(content.id, true);
                            content.premium = true;
                            injectedList.add(content);
                        }
                    }
                }

                if (filterHashSet.contains(content.id)) {
                    content.selected = true;
                }
            }

            // Injected filters leave the available list, so each filter appears only once.
            if (injectedList.size() > 0) {
                for (StickerInfo content : injectedList) {
                    filterItems.remove(content);
                }
                injectedList.clear();
            }
        }


        if (categories != null && !categories.isEmpty()) {
            // The default category always sits at index 0, ahead of the loaded ones.
            categories.add(0, DefaultCategory.getInstance(context).getDefaultCategory());

            if (downloadImage) {
                for (ItemData item : categories) {
                    for (StickerInfo content : item.items) {
                        imagePipeline.prefetchToDiskCache(ImageRequest.fromUri(content.thumbnail), null);
                    }
                }
            }
        }

        updateFloatingModels(floatingButtons, floatingGroups);

        uiHandler.post(new NamedRunnable("updateCurrentItems") {
            @Override
            protected void runTask() {
                SLLog.d(TAG, "updateCurrentItems " + downloadImage + " " + categories.size() + " " + filterItems.size());

                StickerInfo lastFilter = AppPreferences.getInstance(context).getLastFilter();

                if (filterItems != null && !filterItems.isEmpty()) {
                    List<StickerInfo> itemList = new ArrayList<>();
                    // The first available filter heads the enabled list. Example: available [A, B,
                    // C] and enabled [D, E] give itemList [A, D, E], and [B, C] stay available.
                    itemList.add(0, filterItems.remove(0));
                    itemList.addAll(defaultItems);
                    filterSlot.setFilters(filterItems, itemList);

                    // First run: the first two items are queued, the first with order -1;
                    // handleFilterDownloaded then picks index 0 or 1. Later runs restore the saved
                    // selection once.
                    if (isFirstRun || lastFilter == null) {
                        if (itemList.size() > 1) {
                            contentsDownloader.enqueue(new ItemSlot(itemList.get(0), true, -1));
                            contentsDownloader.enqueue(new ItemSlot(itemList.get(1), true));
                        } else {
                            contentsDownloader.enqueue(new ItemSlot(itemList.get(0), true));
                        }
                        isFirstRun = false;
                        filterSelectionRestored = true;
                    } else {
                        if (!filterSelectionRestored) {
                            if (lastFilter != null) {
                                filterSlot.selectFilter(lastFilter.id);
                                filterSlot.scrollTo(filterSlot.getCurrentIndex());
                            } else {
                                filterSlot.selectIndex(0);
                            }
                            filterSelectionRestored = true;
                        }
                    }
                }

                if (categories != null && !categories.isEmpty()) {
                    // items is replaced before setCategories, so category rows stay in step with
                    // the panel.
                    items = categories;

                    shouldShowGeoSticker();

                    itemSlot.setCategories(items);

                    if (geofenceNotificationPending) {
                        onClickNotification(displayGeofenceId);
                        geofenceNotificationPending = false;
                    }
                }
            }
        });
    }

    /**
     * Redraws the filter, starts the face tracker, then on another worker counts the execution,
     * resets test settings for non-testers, sets purikura mode, loads content from the database
     * and, with a network, refreshes it. Active floating buttons are shown at the end.
     */
    private void initialize(final boolean resetting) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "init" + resetting);
        }

        updateToDisplayItem(true);

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "initFaceTracker start");
                }
                cameraController.initFaceTracker(FileUtils.getDataPath());
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "initFaceTracker end");
                }
            }
        });

        BackgroundExecutor.execute(new NamedRunnable("init") {
            @Override
            protected void runTask() {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "init: start " + resetting);
                }
                boolean isFromLandingPage = ((MainActivity) activity).getLandingParams() != null;
                if (isFromLandingPage) {
                    runOnUiThread(new NamedRunnable() {
                        @Override
                        protected void runTask() {
                            onClickItemSlotButton(null);
                            startProgressDialog();
                        }
                    });
                }

                AppPreferences.getInstance(context).incrementExecutionCount();
                String marketingCategory = AppPreferences.getInstance(context).getMarketingModeEnable();
                // Non-testers always run with the test and custom URL modes off.
                if (!AppPreferences.getInstance(context).isTester()) {
                    AppPreferences.getInstance(context).setDevModeUrlCustomEnable(false);
                    AppPreferences.getInstance(context).setContentsTestMode(false);
                    AppPreferences.getInstance(context).setPushTestMode(false);
                    AppPreferences.getInstance(context).setGeoTestMode(false);
                } else {
                    // Testers get a zero last-update time on every start.
                    AppPreferences.getInstance(context).setCategoryLastUpdatedAt(0L);
                }

                boolean isPurikura = AppPreferences.getInstance(context).isPurikura();
                cameraController.setPurikuraMode(isPurikura);

                ContentsDatabase.getInstance().init(context);

                // Stored lists appear first; a successful network load below reloads them without
                // prefetch.
                reloadItemLists(marketingCategory, resetting);

                if (NetworkUtils.isNetworkAvailable(context)) {
                    final boolean refresh = contentsLoader.loadCategories();
                    retryCategories = !refresh;

                    FloatingButtonConfig config = contentsLoader.loadFloatingButtons();
                    if (config != null) {
                        updateFloatingModels(config.floatingButtons, config.items);
                    }

                    if (refresh) {
                        reloadItemLists(marketingCategory, false);

                        if (isFromLandingPage) {
                            runOnUiThread(new NamedRunnable() {
                                @Override
                                protected void runTask() {
                                    showLandStickerSlot();
                                }
                            });
                        }
                    }
                } else {
                    if (itemSlot != null) {
                        itemSlot.onNetworkUnavailable();
                    }
                    if (filterSlot != null) {
                        filterSlot.onNetworkUnavailable();
                    }

                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "init: no available network");
                    }
                    if (isFromLandingPage) {
                        runOnUiThread(new NamedRunnable() {
                            @Override
                            protected void runTask() {
                                String msg = getString(R.string.dial_network_error);
                                String button = getString(R.string.dial_ok);

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialogBuilder.setMessage(msg);
                                alertDialogBuilder.show();
                            }
                        });
                    }
                }

                // Runs after either branch; the active buttons are stacked with the first on top,
                // so closing one shows the next.
                final ArrayList<FloatingButton> buttons = FloatingButtonStorage.getInstance(context).getActiveButtons();
                if (buttons.size() > 0) {
                    runOnUiThread(new NamedRunnable() {
                        @Override
                        protected void runTask() {
                            if (controlFragment != null) {
                                for (int i = buttons.size() - 1; i >= 0; i--) {
                                    controlFragment.showFloating(buttons.get(i));
                                }
                            }
                        }
                    });
                }

                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "init: finish");
                }
            }
        });
    }

    // reset slots
    public void resetSlots() {
        if (itemSlot != null) {
            itemSlot.reset();
        }

        if (filterSlot != null) {
            filterSlot.reset();
        }

        // Panels are reset, then content loads again without image prefetch.
        initialize(false);
    }

    /**
     * Opens the sticker panel when hidden and jumps to the landing page's category.
     */
    public void showLandStickerSlot() {
        SLLog.d(TAG, "setLandingSticker:" + itemSlot.isVisible());

        if (!itemSlot.isVisible()) {
            controlFragment.hideFloatingView();
            getChildFragmentManager().beginTransaction()
                    .show(itemSlot).commitAllowingStateLoss();
            itemSlot.onShown();
        }

        itemSlot.selectLandingCategory();
    }

    /**
     * Notice types WebView, Dialog1 and Dialog2 map to a web page, a yes/no dialog and an ok
     * dialog; any other type is ignored.
     */
    private void showNotice(Notice model) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "showNotice " + model);
        }
        switch (model.getType()) {
            case "WebView":
                showWebViewNotice(model.getUrl(), model.getId(), model.isBomb());
                break;
            case "Dialog1":
                showYesNoDialog(model.getId(), model.getMessage(), model.getOkButton(), model.getNoButton(), true, model.isBomb());
                break;
            case "Dialog2":
                showOkDialog(model.getId(), model.getMessage(), model.getOkButton(), true, model.isBomb());
                break;
            default:
                break;
        }
    }

    private VersionInfo getUpdateInfo() {
        synchronized (noticeLock) {
            return AppPreferences.getInstance(context).getUpdateViewModel();
        }
    }

    private Notice getNoticeInfo() {
        synchronized (noticeLock) {
            return AppPreferences.getInstance(context).getNoticeViewModel();
        }
    }

    /**
     * A locked update shows a non-cancelable ok dialog whose button opens the update link.
     * Otherwise a cancelable yes/no dialog offers the link, and its no button carries a close
     * action.
     */
    private void showUpdateNotice(VersionInfo model) {
        if (model.isUiLock()) {
            showOkDialog("Update", model.getMessage(), model.getUrl(), false, false);
        } else {
            showYesNoDialog("Update", model.getMessage(), model.getUrl(), "action://close", true, false);
        }
    }

    /**
     * Replaces the activity content with the notice page and adds it to the back stack. A bomb
     * notice records its state with 365; an IllegalStateException from the transaction is only
     * logged.
     */
    private void showWebViewNotice(String link, String id, boolean bomb) {
        Fragment fragment = new NoticeWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KeyWebLink", link);
        bundle.putString("KeyNoticeId", id);

        fragment.setArguments(bundle);
        if (isAlive()) {
            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager()
                        .beginTransaction();
                transaction.replace(android.R.id.content, fragment, "NoticeWebViewFragment");
                transaction.addToBackStack("NoticeWebViewFragment");
                transaction.commitAllowingStateLoss();

                if (bomb) {
                    AppPreferences.getInstance(context).setWebNoticeState(id, 365);
                }
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * After showing, a bomb notice records its state with 365 and others hide their id; a failed
     * show records nothing.
     */
    private void showYesNoDialog(String id, String message, String yesLink, String noLink, boolean cancelable, boolean bomb) {
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        fragment.setNoticeId(id);
        fragment.setPositiveAction(LinkActions.parseAction(activity, yesLink));
        fragment.setNegativeAction(LinkActions.parseAction(activity, noLink));
        fragment.setMessage(message);
        fragment.setCancelable(cancelable);

        if (isAlive()) {
            try {
                fragment.show(activity.getSupportFragmentManager(), "NoticeYNDialogFragment");
                fragment.setCancelable(cancelable);

                if (bomb) {
                    AppPreferences.getInstance(context).setWebNoticeState(id, 365);
                } else {
                    AppPreferences.getInstance(context).hideWebNoticeId(id);
                }
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, e.getMessage());
                }
            }
        }
    }

    private void showOkDialog(String id, String message, String okLink, boolean cancelable, boolean bomb) {
        OkDialogFragment fragment = new OkDialogFragment();
        fragment.setNoticeId(id);
        fragment.setPositiveAction(LinkActions.parseAction(activity, okLink));
        fragment.setMessage(message);
        fragment.setCancelable(cancelable);

        if (isAlive()) {
            try {
                fragment.show(activity.getSupportFragmentManager(), "NoticeOKDialogFragment");
                fragment.setCancelable(cancelable);

                if (bomb) {
                    AppPreferences.getInstance(context).setWebNoticeState(id, 365);
                } else {
                    AppPreferences.getInstance(context).hideWebNoticeId(id);
                }
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Unbinds only while the service runs. unbindService throws IllegalArgumentException for a
     * connection that is not bound, which is logged and reported.
     */
    private void unbindLocationService() {
        boolean isLocationServiceRunning = DeviceUtils.isServiceRunning(context, LocationService.class);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "unbindLocationService: serviceRunning=" + isLocationServiceRunning);
        }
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

    /**
     * The service is unbound before it is stopped; a failed unbind skips the stop.
     */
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
                context.unbindService(locationConnection);
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "stopLocationService: then stop service.");
                }
                context.stopService(new Intent(context, LocationService.class));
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
    /**
     * Written on background threads and read by the geocoder receiver, hence volatile.
     */
    private volatile boolean isGeoRequested = false;
    private volatile boolean isGeocoding = false;


    /**
     * Closes the beauty and filter panels, hides the menu, shows the sticker panel and selects the
     * category. One category id is mapped to another fixed id first.
     */
    public void showSticker(String categoryId, boolean smoothScroll) {
        if (isBeautyVisible()) {
            closeBeautySlot();
        }
        if (isFilterVisible()) {
            hideFilterSlot();
        }
        this.controlFragment.hideMenu();
        if (isAlive()) {
            getChildFragmentManager().beginTransaction().show(this.itemSlot).commitAllowingStateLoss();
        }
        if (TextUtils.equals(categoryId, "C000082")) {
            categoryId = "13483070-6884-11e8-bfe0-0d65b8f3906e";
        }
        this.itemSlot.selectCategory(categoryId, smoothScroll);
    }


    /**
     * When inside a geofence, the prompt is marked ignored, the image popup may show, and the
     * first visit marks the geofence ignored in storage and fills the geo category when its
     * content is on the device. The geo category is opened either way.
     */
    public void onClickGeoButton(View v) {
        if (dataStore != null && geofenceManager != null && geofenceManager.isOnGeofence()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: onClickGeoButton: isOnGeofence");
            }
            final GeofenceModel geofence = geofenceManager.getCurrentGeofence();
            geofenceIgnored = true;
            showGeoImagePopup();
            if (!geofence.isIgnored()) {
                geofence.setIgnored(true);
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        GeofenceStorage.markIgnored(context, geofence.getId());
                    }
                });
                if (dataStore.isContentAvailable(geofence.getContentName())) {
                    if (shouldShowGeoSticker()) {
                        itemSlot.setGeoItems(geoCategory(geofence));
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
        applyGeoCategory();
    }


    /**
     * On the UI thread a repeat of the current id is dropped. A new entry clears geofenceIgnored
     * and, when the camera screen shows no preview or panel, shows the geo button and toast. The
     * id is recorded even when the prompt was not shown, so handleGeofence can show it later.
     */
    @Override
    public void onEnterGeofence(final String geofenceId) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onEnterGeofence: geofenceID=" + geofenceId);
        }

        final Runnable action = new Runnable() {
            @Override
            public void run() {
                if (!isAlive() || TextUtils.equals(enteredGeofenceId, geofenceId)) {
                    return;
                }
                geofenceIgnored = false;
                if (!isPreviewShowing() && !isSlotVisible() && ((MainActivity) activity).isCameraScreen()) {
                    if (controlFragment != null) {
                        controlFragment.showGeoButton();
                    }
                    if (geofenceManager != null) {
                        GeofenceModel geofence = geofenceManager.getGeofence(geofenceId);
                        if (geofence != null && isAlive()) {
                            String toastText = getString(R.string.geofence_entered, geofence.getTitle());
                            showGeofenceToast(toastText);

                            if (geoModeHelper != null) {
                                geoModeHelper.onGeofenceEntered(geofence);
                            }
                        }
                    }
                }
                enteredGeofenceId = geofenceId;
            }
        };
        runOnUiThread(action);
    }

    /**
     * Passes the geofence to the helper on the UI thread; the lookup may return null.
     */
    @Override
    public void onDwellGeofence(String geofenceId) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onDwellGeofence: geofenceID=" + geofenceId);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GeofenceModel geofence = geofenceManager.getGeofence(geofenceId);
                if (geoModeHelper != null) {
                    geoModeHelper.onGeofenceDwell(geofence);
                }
            }
        });
    }

    /**
     * Clears the entered id and the geo items; the button, toast and helper update happen only
     * when the controls showed a geofence.
     */
    @Override
    public void onExitGeofence(String geofenceId) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onExitGeofence: geofenceID=" + geofenceId);
        }

        Runnable event = new Runnable() {
            @Override
            public void run() {
                enteredGeofenceId = "";
                itemSlot.clearGeoItems();
                if (controlFragment != null && controlFragment.isOnGeofence()) {
                    controlFragment.hideGeoButton();
                    if (isAlive()) {
                        showGeofenceToast(getString(R.string.geofence_exited));
                        if (geoModeHelper != null) {
                            geoModeHelper.onGeofenceExited();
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
                if (geoModeHelper != null) {
                    geoModeHelper.onGeofencesUpdated();
                }
            }
        });
    }

    /**
     * Opens the system dialog to change location settings; the answer returns to onActivityResult
     * as request 1050.
     */
    @Override
    public void onResolutionRequired(Status status) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationSettingsResolutionRequired");
        }

        try {
            status.startResolutionForResult(activity, 1050);
        } catch (IntentSender.SendIntentException e) {
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "geo-mode: onLocationSettingsResolutionRequired: unable to execute request.");
            }
        }
    }

    @Override
    public void onApiConnected() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationServiceConnectionSuccessful");
        }
        if (geoModeHelper != null) {
            geoModeHelper.onConnectionSuccessful();
        }
    }

    @Override
    public void onApiConnectionFailed(ConnectionResult result) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationServiceConnectionFailed");
        }
        if (geoModeHelper != null) {
            geoModeHelper.onConnectionFailed();
        }
        // isResolvingError acts as an "already resolving" guard. Both the resolution path and the
        // no-resolution path set it, and nothing here clears it, so later connection errors are
        // only logged.
        if (isResolvingError) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: onLocationServiceConnectionFailed: already attempting to resolve an error.");
            }
        } else if (result.hasResolution()) {
            isResolvingError = true;
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(activity, 1060);
            } catch (IntentSender.SendIntentException e) {
                this.locationService.connectGoogleApi();
            }
        } else {
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "geo-mode: onLocationServiceConnectionFailed: error=" + result.getErrorMessage());
            }
            isResolvingError = true;
            this.locationService.connectGoogleApi();
        }

    }

    /**
     * On the UI thread the helper gets the location, and a reverse geocoding request starts if
     * none is running.
     */
    @Override
    public void onLocationUpdated(final Location location) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationChanged: " + location);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (geoModeHelper != null) {
                    geoModeHelper.onLocationChanged(location);
                }

                startGeocoderIntentService(location);
            }
        });
    }

    /**
     * Placed just above the menu: with a 300 px menu and 5 dp at density 3, the toast sits 315 px
     * from the bottom. Nothing shows while paused.
     */
    private void showGeofenceToast(String text) {
        if (!isPaused) {
            int margin = DeviceUtils.dpToPx(context, 5.0F);
            int bottomOffset = (controlFragment != null ? controlFragment.getMenuHeight() : 0) + margin;
            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, bottomOffset);
            toast.show();
        }
    }

    /**
     * Only one lookup runs at a time; the receiver clears isGeocoding when it gets result code 0.
     */
    private void startGeocoderIntentService(Location location) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: startGeocoderIntentService: location=" + location + ", requesting=" + isGeocoding);
        }

        if (!isGeocoding && geocoderReceiver != null) {
            isGeocoding = true;
            Intent geocoderIntent = new Intent(context, GeocoderIntentService.class);
            geocoderIntent.putExtra("geocoder_receiver", geocoderReceiver);
            geocoderIntent.putExtra("geo_location", location);
            context.startService(geocoderIntent);
        }
    }

    /**
     * Marks the request before the background load so that geocoder results arriving meanwhile do
     * not start another. Success refreshes the geofences; failure stops the location service.
     */
    private void requestGeoApi(String locale) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: requestGeoAPI");
        }
        isGeoRequested = true;
        BackgroundExecutor.execute(new NamedRunnable("geo-request") {
            @Override
            protected void runTask() {
                isGeoRequested = contentsLoader.loadGeoStickers(locale);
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
                    stopLocationService();
                }
            }
        });
    }

    /**
     * Opens the geofence from a notification only when the device is still inside that same
     * geofence; otherwise it toasts an exit. The notification is dismissed in every case.
     */
    private void onClickNotification(final String geofenceId) {
        if (dataStore != null && geofenceManager != null) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: onClickNotification");
            }

            final GeofenceModel geofence = geofenceManager.getCurrentGeofence();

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
                    if (dataStore.isContentAvailable(geofence.getContentName())) {
                        if (shouldShowGeoSticker()) {
                            itemSlot.setGeoItems(geoCategory(geofence));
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
        NotificationHelper.dismiss(context);
    }

    /**
     * Shows the current geofence's image popup as a web page, once per user unless the geofence
     * always shows it.
     */
    private void showGeoImagePopup() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: showGeoImagePopup");
        }

        if (geofenceManager != null) {
            GeofenceModel geofence = geofenceManager.getCurrentGeofence();
            GeofenceModel.GeofencePopup popup = geofence.getImagePopup();
            if (popup != null) {
                boolean geofencePopupVisible = true;

                if (AppPreferences.getInstance(context).hasSeenGeoPopup() && !geofence.isPopupAlwaysShown()) {
                    geofencePopupVisible = false;
                }

                if (geofencePopupVisible && isAlive()) {
                    WebFragment deeplinkWebView = WebFragment.newInstance(geofence.getId(), popup.getUrl());
                    try {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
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

    /**
     * The deletion warning appears once, then the geo category opens.
     */
    public void applyGeoCategory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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

    /** The geofence's stickers as the "geo_category" category; those on the device are ready. */
    private List<ItemData> geoCategory(GeofenceModel geofence) {
        ItemData category = new ItemData();
        category.uuid = "geo_category";
        category.title = geofence.getTitle();
        category.thumbnail = geofence.getThumbnailUrl();
        category.items = new ArrayList<>();
        for (ContentItem item : geofence.getItems()) {
            StickerInfo info = new StickerInfo(item);
            // Positions follow list order from 0.
            info.position = category.items.size();
            info.locale = dataStore.isContentAvailable(info.id) ? "normal" : "need_download";
            category.items.add(info);
        }
        return Collections.singletonList(category);
    }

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
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * The ad view is destroyed with the view hierarchy and rebuilt by onActivityCreated when
     * needed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onDestroyView");
        }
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
        // Ratios 0.75 and DEFAULT_ASPECT_RATIO use the full frame. Any other ratio gets a
        // full-width normalized rect from 0.125 to 0.875 vertically, the centred 0.75 of the frame
        // height.
        if (0.75F != aspectRatio && CameraController.DEFAULT_ASPECT_RATIO != aspectRatio) {
            // Example: the camera is set to 0.75 for 1:1, so a 1080-wide frame is 1440 high, and
            // the band from 0.125 to 0.875 keeps rows 180 to 1260, which is 1080 rows, a square.
            return new RectF(0.0F, 0.125F, 1.0F, 0.875F);
        }
        return new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    }

    /**
     * Passes the ratio to the filter panel only.
     */
    public void updateCameraRatio(CameraRatioType type) {
        if (filterSlot != null) {
            filterSlot.setCameraRatio(type);
        }
    }

    /**
     * Log names for recordingStatus values 0 to 4; other values give ?.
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

    /**
     * A push link with KeyLink shows a popup when LinkActions allows it, and otherwise runs the
     * link action. A geofence notification stores its id for reloadItemLists.
     */
    public void onNewIntent(Intent intent) {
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

            if (LinkActions.shouldShowPopup(popupId)) {
                NoticePopup noticePopup = new NoticePopup(activity, popupId, type, popupUrl, imageUrl);
                noticePopup.showPopup(activity.getWindow().getDecorView(),
                        new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        });
            } else {
                LinkActions.runLinkAction(activity, "PushClicked", LinkActions.toInt(type, 0), popupUrl, msgId, marketUrl);
            }
        } else if (intent.hasExtra("KeyDisplayGeofence")) {
            displayGeofenceId = intent.getStringExtra("KeyDisplayGeofence");
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onNewIntent: geofenceId=" + displayGeofenceId);
            }
            // geofenceNotificationPending is set only for a non-empty value and is never cleared
            // here.
            if (displayGeofenceId != null && !displayGeofenceId.isEmpty()) {
                geofenceNotificationPending = true;
            }
        }
    }

    /**
     * Stops Google location updates while the service is bound.
     */
    public void pauseLocationService() {
        if (locationService != null) {
            locationService.removeGoogleLocationUpdate();
        }
    }


    /**
     * Receives reverse geocoding results. With a null Handler, onReceiveResult runs on the thread
     * that delivers the result, not on the main thread.
     */
    @SuppressLint("ParcelCreator")
    private class GeocoderResultReceiver extends ResultReceiver {

        MainFragment fragment;

        protected GeocoderResultReceiver() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Code 1 carries a locale string. The first one always requests geo stickers; later
            // ones request again only when a locale was saved and differs, for example a saved ko
            // followed by ja.
            if (resultCode == 1) {
                String resultString = resultData.getString("geocoder_result");

                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "geo-mode: geocoder receiver: result = " + resultString);
                }

                if (!fragment.isGeoRequested) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "geo-mode: geocoder receiver: request geo API (first time)");
                    }
                    fragment.requestGeoApi(resultString);
                } else {
                    String savedLocale = AppPreferences.getInstance(fragment.context).getGeoLastLocale();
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
                // Code 0 frees startGeocoderIntentService to start another lookup.
                fragment.isGeocoding = false;
            }
        }
    }
}
