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
import com.mopub.mobileads.MoPubView;
import com.alraro.lollicam.AppConfig;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.PrefUtil;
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
import com.alraro.lollicam.dialog.NoInteractionDialog;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainFragment extends BaseFragment implements CameraController.CameraListener, FilterSlotFragment.FilterSlotListener,
    ItemSlotFragment.ItemSlotListener, CameraFragment.ShutterModeListener, LocationService.LocationCallback,
    LocationService.LocationStateListener, LocationService.LocationErrorListener, LocationProvider.LocationCallback,
    ContentsDownloader.DownloadListener, ContentsRemover.RemoveCallback, OrientationSensor.OrientationListener,
    CameraControlLayout.ControlLayoutListener, GlView.GlListener, GestureHandler.OnGestureActionListener {
    public static final String TAG = "MainFragment";

    private TextView animText;
    private SlotManager cameraInfo;
    private ContentsDownloader cameraModel;
    private ContentsRemover beautyModel;
    private ContentsNetworkLoader contentsLoader;
    private MoPubView moPubView;
    private boolean adEnabled;
    private LocationService locationService;
    private GeofenceHandler geofenceListener;
    private LocationProvider locationProvider;
    private AddressResolver addressResolver;
    private GeocoderResultReceiver geocoderResultReceiver;
    private OverlayHoleView overlayHoleView;
    private ImageView previewImage;
    private com.facebook.imagepipeline.c.g imageLoader;
    private FrameLayout overlayContainer;
    private View controlPanel;
    private View bottomBar;
    private RelativeLayout topBarLayout;
    private ImageButton settingButton;
    private ImageButton changeCameraButton;
    private ImageButton flashButton;
    private View timerButtonView;
    private ImageButton ratioButton;
    private CameraFragment controlFragment;
    private ArrayList<CircleProgressBar.Progress> progressList;
    private int captureState = 0;
    private String currentKey = null;
    private final LollicamVideoData videoData = new LollicamVideoData();

    private final Handler mHandler = new Handler();
    private int timerIndex = 0;
    private ShutterCountdownTimer countdownTimer = null;
    private List<ItemData> mData = new ArrayList<>();
    private boolean mLevel = false;
    private boolean mCapture = false;
    private boolean mPreviewCapture = false;
    private long recordStartTime = 0L;
    private boolean isEnable = true;
    private boolean mOpenCloseMosaic = true;
    private boolean mGeofenceEnabled = false;
    private boolean mUpdateDisplayIgnore = false;
    private boolean isInteracting = false;
    private boolean userIntentHandled = false;
    private boolean isSavedInstanceState = false;
    private final AtomicBoolean mInProgress = new AtomicBoolean(false);
    private boolean backgroundIgnored = false;
    private boolean hasAnimation = false;
    private boolean isAnim = false;
    private float mRatio = CameraController.DEFAULT_RATIO;
    private String callAction = "android.intent.action.MAIN";
    private Uri outputUri = null;
    private boolean initiatedForIntent = false;
    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;
    private int loopCount = 0;
    private long loopStartTime = 0L;
    private NoInteractionDialog clipManager = new NoInteractionDialog();
    private boolean isCapturing3 = false;
    private boolean mOpenCloseCollage = false;
    private float ZOOM_DRAG_LEVEL = 0.0f;
    private int topAspectHeight = 0;
    private int bottomAspectHeight = 0;
    private float mCurrentViewTop = 0.0f;
    private float mCurrentViewBottom = 0.0f;
    private int countdownWidth = 0;
    private Toast mToast = null;
    private CloseAdDialog adLoader;

    private static final int MSG_TIMER = 6;
    /**
     * Work sent here runs on one thread named "MainWork", one task at a time, in the order it was
     * submitted.
     */
    private Executor mMainExecutor = Executors.newSingleThreadExecutor(new MainWorkThreadFactory());

    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: locationService connected.");
            }

            // Listeners are registered only once the binder arrives. Until then locationService is
            // null, and geofenceListener is handed the service here if it already exists.
            locationService = ((LocationService.LocationBinder) service).getService();
            locationService.addConnectionListener(MainFragment.this);
            locationService.addLocationListener(MainFragment.this);
            locationService.addGeofenceListener(MainFragment.this);

            if (geofenceListener != null) {
                geofenceListener.setLocationService(locationService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: locationService disconnected.");
            }
            // The listeners are removed, but the field keeps pointing at the disconnected service.
            locationService.removeConnectionListener(MainFragment.this);
            locationService.removeLocationListener(MainFragment.this);
            locationService.removeGeofenceListener(MainFragment.this);
        }
    };

    private boolean mGeoMode = false;
    private boolean mGeofenceOpened = false;
    private boolean mGeofenceEntered = false;
    private String mCurrentAddress = null;
    private boolean mGeoDisable = false;
    private String mGeofenceId = "";
    private boolean mGeoInactive = false;

    private Object updateSceneCoreLock = new Object();
    private Object effectModelLock = new Object();

    private final int interactionTimeoutMs = AppConfig.getInteractionTimeout();
    private boolean isConfirming = false;
    /**
     * This fires after interactionTimeoutMs with no touch. While the preview is showing it just
     * stops the timer. Otherwise it pauses the camera and asks the user to confirm before the
     * camera resumes.
     */
    private Runnable interactionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPreviewShowing()) {
                cancelInteractionTimeout("interactionTimoutRunnable");
                return;
            }

            if (clipManager != null && !isInteracting && activity != null
                    && ((MainActivity) activity).isCameraPageVisible()) {
                pauseCamera();

                // This runs when the dialog is confirmed. It resumes the camera and clears
                // isConfirming before re-posting, because postInteractionTimeout ignores requests
                // while isConfirming is true.
                Runnable alertCancel = new Runnable() {
                    @Override
                    public void run() {
                        resumeCamera();
                        isConfirming = false;
                        postInteractionTimeout("confirmRunnable");
                    }
                };

                // From here until alertCancel runs, no new timeout can be scheduled.
                isConfirming = true;

                if (isActive()) {
                    clipManager.setConfirmRunnable(alertCancel);
                    clipManager.show(getChildFragmentManager().beginTransaction(), "noInteractionDialog");
                }
            }
        }
    };

    private boolean isCapturing = false;
    /**
     * This repeats every 200 ms until the preview fragment appears, which ends the loop.
     */
    private Runnable captureAnimation = new Runnable() {
        @Override
        public void run() {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "captureAnimation");
            }

            cameraControlLayout.startCaptureAnimation();

            if (!isPreviewShowing()) {
                postCaptureAnimation(200L);
            }
        }
    };

    private LollicamVideoData.SaveType saveType;

    private Runnable runnableStartVideoUI = new Runnable() {
        @Override
        public void run() {
            // Both runnables share this guard. Playback goes ahead in capture mode or when
            // recording can start; otherwise it needs at least one clip and a visible preview.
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

    private Runnable runnableStartVideo = new Runnable() {
        @Override
        public void run() {
            // The GL preview video is started off the main thread, and the UI half is then posted
            // back to mHandler.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean previewCapture = glView.isCaptureMode() || canStartRecording();

                    if (!previewCapture && (videoData.getClipCount() == 0 || !isPreviewShowing())) {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "runnableStartVideo cancel " + videoData.getClipCount() + " " + isPreviewShowing());
                        }
                        // A cancelled start also drops any pending UI step, so the GL view is not
                        // shown or hidden for a preview that never started.
                        mHandler.removeCallbacks(runnableStartVideoUI);
                        return;
                    }

                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "startPreviewVideo " + previewCapture + " " + videoData.getClipCount());
                    }

                    // Camera frames stop rendering before the recorded clips start playing in the
                    // same view.
                    glView.setCameraRendering(false);
                    glView.startPreviewVideo(videoData.getClipCount(), videoData.getOrientation(), previewCapture);
                    // Removing before posting leaves at most one pending UI step, even when starts
                    // overlap.
                    mHandler.removeCallbacks(runnableStartVideoUI);
                    mHandler.post(runnableStartVideoUI);
                }
            });
        }
    };

    private ArrayList<Bitmap> capturedBitmaps = new ArrayList<>();

    private Map<String, FloatingButton> mEffectModels = new HashMap<>();
    private Map<String, FloatingButtonGroup> mEffectCache = new HashMap<>();

    private FilterSlotFragment filterSlot;
    private BeautySlotFragment beautySlot;
    private FooterFragment previewFragment;

    public class ShutterCountdownTimer extends CountDownTimer {
        private int remain;

        // ticks slightly faster than one second so the last tick is not skipped
        public ShutterCountdownTimer(long futureTime, int remain) {
            // The tick interval is 950 ms. Each tick shows the current value of remain and then
            // decrements it, so a start of 3 displays 3, 2, 1.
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

        /**
         * Only NORMAL shutter mode takes a still image; every other mode records a video shot. The
         * shutter control is reset after either capture starts.
         */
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

    public interface Callback {
        void onAction();
    }

    private BackgroundTask backgroundTask;

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + msg.what);
            }
            // Messages with any other what value are only logged.
            switch (msg.what) {
                case MSG_TIMER:
                    // recordStartTime is non-zero only while a recording is running, so a late
                    // MSG_TIMER after recording has stopped does nothing.
                    if (recordStartTime > 0L) {
                        stopVideoRecording(true);
                        onMeetingRecordMaxState(false);
                        ((MainActivity) activity).setRecordingState(false);
                    }
                    break;
            }
        }
    }

    private class MainWorkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "MainWork");
        }
    }

    private final MessageHandler mMsgHandler = new MessageHandler();

    private View changeCameraView;

    private GlView glView = null;
    private CameraRatioViewGroup cameraRatioLayout = null;
    private CameraControlLayout cameraControlLayout = null;

    private DataStore manager;
    private ItemSlotFragment itemSlot;

    private OrientationSensor orientationSensor = null;

    private CameraController cameraController;

    private ProgressDialog mProgressDialog;
    private MediaRecorder mediaRecorder = null;

    public boolean isDoodlingShowing() {
        return doodlingFragment != null && doodlingFragment.isVisible();
    }

    private DoodlingTextFragment doodlingFragment;

    private String currentFragmentTag = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onConfigurationChanged");
        }
    }

    @Override
    public void onPanelVisibilityChanged(boolean visible) {
        // Hiding the panel re-enables swiping, but showing it does not disable swiping here.
        // dispatchTouchEvent handles that case.
        if (!visible) {
            ((MainActivity) activity).setSwipeEnabled(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setUserVisibleHint " + isVisibleToUser + " " + isResumed());
        }
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setUserVisibleHint " + cameraController + " " + glView);
        }
        // The camera is resumed only if it is marked disabled. In either visible case the
        // inactivity timer restarts and geofence state is re-checked.
        if (isVisibleToUser && isResumed()) {
            if (!isEnable) {
                resumeCamera();
                updateToDisplayItem(false);
            }
            postInteractionTimeout("setUserVisibleHint");
            handleGeofence();
        } else {
            // When the fragment is hidden the camera pauses only if it is resumed, but the
            // inactivity timer is always cancelled.
            if (isResumed()) {
                pauseCamera();
            }
            cancelInteractionTimeout("setUserVisibleHint");
        }
    }

    private void postInteractionTimeout(String from) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "postInteractionTimeOut " + from + " " + isConfirming);
        }
        if (!isConfirming) {
            // Removing before posting restarts the countdown from now instead of stacking several
            // timeouts.
            mHandler.removeCallbacks(interactionTimeoutRunnable);
            mHandler.postDelayed(interactionTimeoutRunnable, interactionTimeoutMs);
        }
    }

    private void cancelInteractionTimeout(String from) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "cancelInteractionTimeOut " + from);
        }
        mHandler.removeCallbacks(interactionTimeoutRunnable);
    }

    public boolean isPreviewShowing() {
        // The preview counts as showing whenever a child fragment tagged "PreviewFragment" exists,
        // whether or not it is visible.
        return getChildFragmentManager().findFragmentByTag("PreviewFragment") != null;
    }

    public int getItemSlotHeight() {
        if (itemSlot != null) {
            return itemSlot.getSlotHeight();
        }
        // This falls back to the layout dimension before the item slot exists.
        return (int) getResources().getDimension(R.dimen.item_fragment_height);
    }

    public void startProgressDialog() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "startProgressDialog " + mProgressDialog);
        }
        // A new dialog is created on each call. stopProgressDialog only sees the most recent one.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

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

    private void pauseCamera() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "pauseCamera");
        }
        if (cameraController != null) {
            // The camera preview stops before the GL view pauses. resumeCamera restarts them in
            // the opposite order.
            cameraController.stopPreview();
        }
        if (glView != null) {
            glView.pausePreview();
        }
    }

    private void resumeCamera() {
        if (cameraController == null) {
            return;
        }
        // This serialises resumes that share one controller.
        synchronized (cameraController) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "resumeCamera");
            }
            if (cameraController != null) {
                // The camera is pointed at the GL view's texture before preview starts, so the
                // first frames go to that view.
                cameraController.setSurfaceTexture(glView.getCameraSurfaceTexture());
                cameraController.startPreview();
            }
            if (glView != null) {
                glView.resumePreview();
                glView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void dispatchTouchEvent(MotionEvent event) {
        // Only finger down and up restart or cancel the inactivity timer. Move events do not.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "dispatchTouchEvent");
            }
            if (activity != null) {
                if (!isPreviewShowing() && ((MainActivity) activity).isCameraPageVisible()) {
                    postInteractionTimeout("dispatchTouchEvent");
                } else {
                    cancelInteractionTimeout("dispatchTouchEvent");
                }
            }
        }
        if (isResumed()) {
            // Any open slot, doodling or beauty panel blocks page swiping, and the touch is not
            // forwarded.
            if (doodlingFragment != null && doodlingFragment.isVisible() || itemSlot != null && itemSlot.isVisible()
                    || filterSlot != null && filterSlot.isVisible() || isBeautyVisible()) {
                ((MainActivity) activity).setSwipeEnabled(false);
            } else if (controlFragment != null) {
                // A touch on the camera controls goes to the control fragment and swiping is
                // blocked. When controlFragment is null, the swipe state is left unchanged.
                if (cameraControlLayout != null && cameraControlLayout.isControlTouched()) {
                    ((MainActivity) activity).setSwipeEnabled(false);
                    controlFragment.handleTouchEvent(event);
                } else if (isPreviewShowing()) {
                    ((MainActivity) activity).setSwipeEnabled(false);
                    previewFragment.handleTouchEvent(event);
                } else {
                    ((MainActivity) activity).setSwipeEnabled(true);
                }
            }
        } else if (SLConfig.isDebug()) {
            SLLog.d(TAG, "is not resumed");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adEnabled = PrefUtil.getInstance(context).isAdEnabled();

        // Capture mode 0 in preferences turns on isCapturing3.
        if (PrefUtil.getInstance(context).getCaptureMode() == 0) {
            isCapturing3 = true;
        }

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onCreate " + isCapturing3 + " " + savedInstanceState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onCreateView " + savedInstanceState);
        }

        View view = inflater.inflate(R.layout.activity_main, container, false);

        cameraModel = new ContentsDownloader(context, this);
        beautyModel = new ContentsRemover(context);
        beautyModel.setRemoveCallback(this);
        contentsLoader = new ContentsNetworkLoader(context, cameraModel);

        changeCameraView = view.findViewById(R.id.changeCameraView);
        glView = (GlView) view.findViewById(R.id.gl_view);
        // This is the SurfaceView media-overlay ordering, so the GL surface sits above other media
        // surfaces in the window.
        glView.setZOrderMediaOverlay(true);
        glView.setOnTouchGLPreviewListener(this);
        glView.setOnGLStatusChangedListener(this);
        glView.init(getActivity(), 0);
        cameraRatioLayout = (CameraRatioViewGroup) view.findViewById(R.id.aspect_layout);
        overlayHoleView = (OverlayHoleView) view.findViewById(R.id.overlayHoleView);
        previewImage = (ImageView) view.findViewById(R.id.captureView);

        // 1:1 maps to 1.0 and 3:4 maps to 0.75. Any other type uses the controller's default
        // ratio.
        final CameraRatioType ratioType = PrefUtil.getInstance(context).getCameraRatio();
        if (ratioType == CameraRatioType.RATIO_1_TO_1) {
            mRatio = 1.0f;
        } else if (ratioType == CameraRatioType.RATIO_3_TO_4) {
            mRatio = 0.75f;
        } else {
            mRatio = CameraController.DEFAULT_RATIO;
        }

        cameraController = new CameraController(activity, activity.getWindowManager().getDefaultDisplay().getRotation(), 0);
        // Only the default ratio is passed through. Both 1:1 and 3:4 set the camera to 0.75, and
        // the exact float compare holds because mRatio was assigned from the same constant.
        if (mRatio == CameraController.DEFAULT_RATIO) {
            cameraController.setAspectRatio(mRatio);
        } else {
            cameraController.setAspectRatio(0.75f);
        }
        cameraController.setListener(this);

        cameraControlLayout = (CameraControlLayout) view.findViewById(R.id.camera_control_group);
        cameraControlLayout.setListener(this);

        orientationSensor = new OrientationSensor(context);
        orientationSensor.setListener(this);

        mediaRecorder = new MediaRecorder();
        cameraInfo = new SlotManager(context);

        ((MainActivity) activity).onCameraViewCreated();

        animText = (TextView) view.findViewById(R.id.anim_text);

        imageLoader = com.facebook.drawee.backends.pipeline.b_2.c();

        overlayContainer = (FrameLayout) view.findViewById(R.id.ratio_main_fl);
        controlPanel = view.findViewById(R.id.top_ratio_view);
        bottomBar = view.findViewById(R.id.bottom_ratio_view);
        // This is the height of a 3:4 frame at full screen width, for example 1080 × 4 / 3 = 1440.
        countdownWidth = (int) (ScreenInfo.width * 4.0f / 3.0f);
        // This is one sixth of the width, for example 1080 / 6 = 180.
        topAspectHeight = (int) (ScreenInfo.width / 6.0f);
        // For example, on a 1080 × 1920 screen this is 1920 − 1440 + 180 = 660.
        bottomAspectHeight = ScreenInfo.height - countdownWidth + topAspectHeight;

        // The resize is posted, so it runs on the view's message queue after onCreateView returns
        // and once the view is attached.
        controlPanel.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controlPanel.getLayoutParams();
                params.height = topAspectHeight;
                controlPanel.setLayoutParams(params);
            }
        });

        bottomBar.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
                params.height = bottomAspectHeight;
                bottomBar.setLayoutParams(params);

                // The ratio view is animated only after the bottom bar has its new height, and
                // without animation for the initial layout.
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
}
