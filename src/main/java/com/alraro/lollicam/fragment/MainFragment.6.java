package com.alraro.lollicam.fragment;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.ThumbnailUtils;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.base.NamedRunnable;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.InteractionDialog;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.storage.DataStore;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.NetworkUtils;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.gesture.GestureHandler;
import java.util.ArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainFragment extends BaseFragment implements CameraController.CameraListener,
        FilterSlotFragment.FilterSlotListener, ItemSlotFragment.ItemSlotListener, CameraFragment.ShutterModeListener,
        LocationService.LocationCallback, LocationService.LocationStateListener, LocationService.LocationErrorListener,
        LocationProvider.LocationCallback, ContentsDownloader.DownloadListener, ContentsRemover.RemoveCallback,
        OrientationSensor.OrientationListener, CameraControlLayout.CameraControlListener, GlView.GlViewListener,
        GestureHandler.OnGestureActionListener {


    public static final String TAG = MainFragment.class.getSimpleName();

    public interface Callback {
        void onAction();
    }

    private String pendingPath = null;

    private TextView messageText;

    private ContentsDownloader cameraModel;
    private ContentsRemover beautyModel;
    private SlotManager cameraInfo;

    private DataStore effectManager;
    private CameraController cameraController;



    private final LollicamVideoData videoData = new LollicamVideoData();

    private LollicamVideoData.SaveType saveType;

    private ImageView previewImage;
    private View controlPanel;
    private ImageButton flashButton;
    private ImageButton modeButton;

    private CameraFragment controlFragment;
    private FooterFragment previewFragment;

    private FilterSlotFragment filterSlot;
    private BeautySlotFragment beautySlot;
    private ItemSlotFragment itemSlot;

    private GlView glView = null;
    private CameraControlLayout cameraControlLayout = null;

    private OrientationSensor orientationSensor = null;

    private String currentFragmentTag = "";

    private boolean cameraActive = true;

    private final MessageHandler messageHandler = new MessageHandler();
    private final Handler uiHandler = new Handler();

    private int timerIndex = 0;
    private ShutterCountdownTimer countdownTimer = null;

    private DoodlingTextFragment doodlingFragment;

    private boolean isCapturing2 = false;
    private long recordStartTime = 0;
    private boolean isGeofenceEnabled = false;

    private boolean isInteracting = false;

    private boolean isRecording = false;

    private final AtomicBoolean busy = new AtomicBoolean(false);

    private boolean cameraPaused = false;

    public boolean canStartRecording() {

        // True in GIF shutter mode, or when preferences report high-quality video as not
        // recordable.
        return shutterMode == LollicamConstant.ShutterMode.GIF ||
                !AppPreferences.getInstance(context).isHighVideoQualityRecordable();
    }

    @Override
    public void onRecordClosed() {
        // In preview-only mode, or when canStartRecording() holds, the recording is not kept as
        // segments. Otherwise a thumbnail of the last segment is shown.
        boolean saveVideo = glView.isPreviewOnly() || canStartRecording();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onRecordClosed " + videoData.getVideoCount() + " " +
                    isRecordingPaused() + " " + getRecordingStatusText() + " " + saveVideo + " " + isPreviewShowing());
        }
        // The recording timer is reset in those cases and also whenever a preview is showing.
        if (saveVideo || isPreviewShowing()) {
            resetRecordingTimer();
        }

        if (!saveVideo) {
            // Segments are numbered from 0, so with three recorded segments this reads
            // encoded_video_2.mp4.
            String videoFile = FileUtils.getVideoDir() + "/encoded_video_" + (videoData.getVideoCount() - 1) + ".mp4";
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile, MediaStore.Images.Thumbnails.MINI_KIND);

            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "create thumbnail " + videoFile + " " + thumbnail);
            }
            controlFragment.setThumbnail(thumbnail);
        }
        // The recording status returns to 0 on every close.
        setRecordingStatus(0);
    }

    @Override
    public void onRecordStateChanged(boolean isStartRecording, long currentTimeMillis, boolean isMaxState) {

        // While the recording status is 4 it is left unchanged, and onRecordStarted is not called.
        // Otherwise the status becomes 2.
        if (getRecordingStatus() != 4) {
            if (isStartRecording) {
                ((MainActivity) activity).onRecordStarted();
            }
            setRecordingStatus(2);
        }

        // The stop is posted through messageHandler rather than done here. It then runs on the
        // looper of the thread that built this fragment.
        if (isGeofenceEnabled && isMaxState) {
            messageHandler.sendEmptyMessage(6);
        }
    }

    private boolean hasAnimation = false;
    private float aspectRatio = CameraController.DEFAULT_ASPECT_RATIO;

    @Override
    public void onSurfaceChanged(SurfaceTexture surfaceTexture) {
        boolean anim = ((MainActivity) activity).isCameraPage();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onGLSurfaceChanged " + getUserVisibleHint() + " " + isResumed() + " " + anim);
        }

        if (anim) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (previewFragment != null && previewFragment.isVisible()) {
                        if (previewFragment.getFragmentTag().equals("PhotoPreviewFragment")) {
                            if (TextUtils.equals(previewFragment.getMimeType(), "video/mp4")) {

                                resetRecordingTimer();
                            }
                        } else {
                            if (canStartRecording()) {
                                resetRecordingTimer();
                            } else {
                                SLLog.d(TAG, "restart video " + videoData.getVideoCount());

                                if (videoData.getVideoCount() > 0) {
                                    // Playback is stopped first, then restarted off the UI thread
                                    // with the stored speed and frame mode. The speed control is
                                    // enabled only when the speed is not 1.0.
                                    glView.setPlaying(false);
                                    BackgroundExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            glView.playVideo(videoData.getVideoCount(), videoData.getVideoInfo(), canStartRecording());
                                            glView.setSpeed(videoData.getSpeed());
                                            glView.setFrameMode(videoData.getFrameMode());
                                            if (videoData.getSpeed() != 1.0f) {
                                                glView.setSpeedEnabled(true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // When no preview is visible, items are refreshed unless the beauty slot
                        // is showing, and the camera is made ready to shoot.
                        if (!isBeautyVisible()) {
                            updateToDisplayItem(false);
                        }
                        readyToShoot();
                    }
                }
            });
        }
    }

    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;
    private int captureCount = 0;

    @Override
    public void onRawPictureTaken() {

        if (shutterMode == LollicamConstant.ShutterMode.GIF) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onRawPictureTaken " + captureCount);
            }
            // In GIF mode, frames keep being captured while captureCount is below 6. At 6, the GIF
            // is finalised on the UI thread.
            if (captureCount < 6) {
                captureGifAndAnimation(false);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String gifPath = FileUtils.getGifDir() + "/animated_" + FileUtils.getTimeStamp() + ".gif";
                        // videoData gets the path, mode, orientation and item flag before the
                        // preview UI is shown and the capture is stopped.
                        videoData.setFilePath(gifPath);
                        videoData.setShutterMode(shutterMode);
                        videoData.setOrientation(orientationSensor.getOrientation());

                        if (cameraInfo != null && cameraInfo.getItemCount() > 0) {
                            videoData.setHasItem(true);
                        }
                        showVideoPreviewUI(true);

                        glView.stopCapture();
                        glView.resumePreview();

                        if (controlFragment != null) {
                            controlFragment.setCapturing(false);
                        }
                    }
                });
            }
        }
    }


    private final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + msg.what);
            }
            switch (msg.what) {

                // recording reached its maximum length
                case 6:
                    // The message is ignored unless a positive record start time is set.
                    if (recordStartTime > 0) {
                        stopVideoRecording(true);
                        onMeetingRecordMaxState(false);

                        ((MainActivity) activity).setRecording(false);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private InteractionDialog clipManager = new InteractionDialog();

    private float exposureValue = 0.0f;

    @Override
    public void onSingleTapped(float x, float y) {
        // Gestures are ignored while a shutter countdown runs or a fragment tagged
        // "PreviewFragment" exists.
        if (countdownTimer != null) {
            return;
        }

        Fragment previewFragment = getChildFragmentManager().findFragmentByTag("PreviewFragment");
        if (previewFragment != null) {
            return;
        }

        int count = getChildFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            getChildFragmentManager().getBackStackEntryAt(count - 1).getName();
        }
        // A tap first closes whichever overlay is open: the item slot, then beauty, then the
        // filter slot. Only with none open does it focus.
        if (itemSlot.isVisible()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearAll();
                }
            });
        } else if (isBeautyVisible()) {
            resetRecordingUi();
        } else {
            if (filterSlot != null && filterSlot.isVisible()) {
                hideFilterSlot();

            } else {
                // Exposure is reset to 0 and the menu hidden only when the exposure control was
                // not already visible.
                if (!cameraControlLayout.isExposureVisible()) {
                    exposureValue = cameraControlLayout.setExposure(0.0f);

                    ((MainActivity) activity).setMenuVisible(false);
                }
                Analytics.sendEvent("Interaction", "Interaction_Tap");
                if (cameraController.isFocusSupported()) {
                    // Tap coordinates are rotated before focusing: view y becomes the first axis
                    // and mirrored view x the second. For a 1080x1920 view, a tap at (270, 960)
                    // gives fx = 960/1920 = 0.5 and fy = (1080-270)/1080 = 0.75.
                    float fx = y / glView.getHeight();
                    float fy = (glView.getWidth() - x) / glView.getWidth();
                    if (cameraController.focus(fx, fy)) {
                        cameraControlLayout.showFocus(x, y);

                    } else {
                        // When focus() refuses the point, the focus marker is drawn at the
                        // horizontal centre of the display's bottom edge instead of where the user
                        // tapped.
                        Point size = new Point();
                        activity.getWindowManager().getDefaultDisplay().getSize(size);
                        cameraControlLayout.showFocus(size.x / 2, size.y);
                    }
                } else {
                    cameraControlLayout.showFocusFailed();
                }
            }
        }
    }

    @Override
    public void onDoubleTapped() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onDoubleClick");
        }
        if (countdownTimer != null) {
            return;
        }
        // The buttons are disabled during the flip. onReadyCamera enables them again.
        if (controlFragment != null) {
            controlFragment.setButtonsEnabled(false);
        }

        flipCamera(false);
        Analytics.sendEvent("Interaction", "Interaction_Double_Tap");

    }

    @Override
    public void onScrolled(int stage, float dx, float dy) {
        if (countdownTimer != null) {
            return;
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // A stage-1 scroll with more than 30dp of horizontal travel is ignored (90px at density
        // 3). Only stage 2 ever changes exposure.
        if (!(stage == 1 && Math.abs(dx) > 30 * displayMetrics.density)) {
            if (stage == 2) {

                if (cameraControlLayout.isExposureVisible()) {
                    Point size = new Point();
                    activity.getWindowManager().getDefaultDisplay().getSize(size);
                    // Exposure scales with vertical drag against the display width, and dragging
                    // up raises it. For a 1080px-wide display, dy = -270 gives 270*4/1080 = 1.0.
                    float value = -dy * 4 / size.x;

                    // Clamp to [-2, 2], so dy = -810 on a 1080px display (raw 3.0) becomes 2.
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

    @Override
    public void onScaled(float x, float y, float start, float last, float current) {

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onPinch " + x + " " + y + " " + start + " " + last + " " + current);
        }
        if (countdownTimer != null) {
            return;
        }

        float threshold = 20;

        // The zoom moves one step only when the pinch changes by more than 20 since the last
        // event. For example, last 100 and current 125 zooms in, while last 100 and current 115
        // does nothing.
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

        // Only horizontal flings with real movement switch filters. x1 > x2 counts as a left
        // swipe.
        if (x1 != x2 && (Math.abs(velocityY) < Math.abs(velocityX))) {
            // Filter swiping is blocked while the item slot, doodling fragment or beauty slot is
            // visible.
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

    private void downloadFilter(StickerInfo sticker, int index) {
        Analytics.sendEvent("Filter", "Filter_Download");
        if (!NetworkUtils.isConnected(context)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (cameraInfo != null) {
                cameraModel.enqueue(new ItemSlot(sticker, true, index));
                filterSlot.refreshSlot(index);
            }
        }
    }

    private void handleFilterDownloaded(ItemSlot item, boolean success) {
        // A filter index of -1 means there is no slot to refresh.
        if (item.getFilterIndex() != -1) {
            filterSlot.refreshSlot(item.getFilterIndex());
        }

        StickerInfo lastItem = AppPreferences.getInstance(context).getLastFilter();
        // A default filter is auto-selected only if no last filter is saved. The item with this id
        // selects slot 0, and any other default filter selects slot 1.
        if (item.isDefaultFilter() && lastItem == null) {
            if (TextUtils.equals(item.getInfo().id, "89e3aaf0-5e4a-11e8-8b78-5153f06b5f41")) {
                filterSlot.selectSlot(0);
                selectFilter(filterSlot.getFilter(0), false);
            } else {
                filterSlot.selectSlot(1);
                selectFilter(filterSlot.getFilter(1), false);
            }
        }
    }

    @Override
    public void onDownloadFinished(ItemSlot item, boolean success) {
        // The progress dialog is hidden for every finished download, whether it is a filter or an
        // item and whether or not it succeeded.
        hideProgressDialog();

        if (item.isFilter()) {
            SLLog.d(TAG, "onFilterDownloadCompleted " + item.getFilterIndex() + " " + success + " " + filterSlot.getSelectedIndex());
            handleFilterDownloaded(item, success);
        } else {
            int category = item.getCategory();
            int slot = item.getSlot();

            // Items with a negative category or slot are dropped before the item slot or landing
            // stickers are updated.
            if (category < 0 || slot < 0) {
                return;
            }
            SLLog.d(TAG, "onDownloadCompleted: category=" + category + ", slot=" + slot);
            itemSlot.onItemDownloaded(category, slot);

            if (((MainActivity) activity).getLandingData() != null) {
                showLandStickerSlot();
            }
        }
    }

    @Override
    public void onTriggerEvent(int triggerEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraInfo != null && cameraInfo.hasTriggerEvent()) {
                    int stringId = -1;
                    // Bit 1 takes priority over bit 2. An event with neither bit set cancels any
                    // trigger toast still showing.
                    if ((triggerEvent & 1) != 0) {
                        stringId = R.string.trigger_event_mouth;
                    } else if ((triggerEvent & 2) != 0) {
                        stringId = R.string.trigger_event_head;
                    } else {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                    }
                    if (stringId != -1) {
                        toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Once a hint has been shown, further trigger hints are turned off through
                        // cameraInfo.
                        cameraInfo.setTriggerHintEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Kept so that a later trigger event without a known bit can cancel this toast.
     */
    private Toast toast = null;

    @Override
    public void onReadyCamera(boolean isReady, boolean isPhoto) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onReadyCamera " + isReady);
        }
        if (!isReady) {
            if (((MainActivity) activity).isCameraPage()) {
                // An open failure is reported only after 800ms, and only if the camera is still
                // not running and no interaction is in progress. A camera that comes up in the
                // meantime produces no dialog.
                uiHandler.postDelayed(new NamedRunnable() {
                    @Override
                    protected void runSafely() {

                        if (!cameraController.isRunning() && !isInteracting) {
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

            // Height and width are passed swapped. A 1280x720 preview is stored as size(720,
            // 1280).
            videoData.setSize(cameraController.getPreviewSize().height, cameraController.getPreviewSize().width);

            this.glView.post(new Runnable() {
                @Override
                public void run() {

                    // cameraActive starts true and is cleared 500ms after the first ready
                    // callback, so only the first callback hides the splash.
                    if (((MainActivity) activity).isCameraPage() && cameraActive) {
                        ((MainActivity) activity).hideSplash();
                    }

                    if (controlFragment != null) {
                        controlFragment.setButtonsEnabled(true);
                    }

                    Point point = new Point();
                    activity.getWindowManager().getDefaultDisplay().getRealSize(point);

                    glView.setCameraParams(point.x, point.y,
                            cameraController.getCameraId(),
                            cameraController.getPreviewSize(),
                            cameraController.getDisplayOrientation());

                    RectF rectF = getPreviewRect();
                    glView.setPreviewRect(rectF, aspectRatio);

                    // The footer falls back to 150dp when there is no control fragment. The GL
                    // view area runs from the activity's top margin down to the display height
                    // minus that footer.
                    int height = DeviceUtils.dpToPx(context, 150);
                    height = (controlFragment != null) ? controlFragment.getFooterHeight() : height;
                    glView.setViewArea(((MainActivity) activity).getTopMargin(), activity.getWindowManager().getDefaultDisplay().getHeight() - height);

                    glView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraActive = false;
                        }
                    }, 500);
                }
            });



            cameraController.zoom(0);
            runOnUiThread(new NamedRunnable() {
                           @Override
                           protected void runSafely() {
                               // Flash is usable only in photo mode. The button's selected state
                               // is reapplied to the controller every time the camera becomes
                               // ready.
                               flashButton.setClickable(isPhoto);
                               flashButton.setEnabled(isPhoto);

                               cameraController.setFlashOn(flashButton.isSelected());
                           }
                       }
            );
        }
    }


    /**
     * Each of these getters returns 0 when its view has not been set.
     */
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

    public int getControlPanelHeight() {
        if (controlPanel != null) {
            return controlPanel.getLayoutParams().height;
        }
        return 0;
    }

    @Override
    public void onPreviewReset() {
        glView.setPreviewActive(true);
    }

    @Override
    public void onCloseCamera(boolean isPhoto) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onCloseCamera " + isPhoto);
        }
        if (isPhoto) {
            glView.setPreviewActive(false);
        }
    }

    @Override
    public void onRecordingChanged(boolean isVideonEnabled) {
        // When video is restricted, the control fragment gets the inverse of the flag it was
        // given.
        if (cameraInfo != null && cameraInfo.isVideoRestricted()) {
            controlFragment.setVideoEnabled(!isVideonEnabled);

        }
    }

    @Override
    public void setControlsVisible(final boolean visible) {
        runOnUiThread(new NamedRunnable() {
            @Override
            protected void runSafely() {
                cameraControlLayout.setControlsVisible(visible);
            }
        });
    }

    private class MainWorkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "MainWork");
        }
    }

    private ArrayList<CircleProgressBar.Progress> progressList;


    public void resetRecordingTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBarVisibility(false);
            }
        });

        // Removing any pending start-preview runnable before posting keeps at most one queued.
        uiHandler.removeCallbacks(startPreviewRunnable);
        uiHandler.post(startPreviewRunnable);
    }

    public class ShutterCountdownTimer extends CountDownTimer {
        private int remaining = 0;

        public ShutterCountdownTimer(long millisInFuture, int timer) {
            // Ticks come every 950ms rather than every second.
            super(millisInFuture, 950L);
            remaining = timer;
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // The current count is shown and then decremented, so the first tick shows the full
            // timer value.
            showText(String.valueOf(remaining--), 1);
            controlFragment.onCountdownTick();


            if (SLConfig.isDebug()) {
                SLLog.i(TAG, "Countdown onTick: millisUntilFinished=" + millisUntilFinished);
            }
        }

        @Override
        public void onFinish() {
            // When the countdown ends, NORMAL mode takes a still and every other mode takes a
            // video shot.
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                captureImage();
            } else {
                captureVideoShot();
            }
            controlFragment.onCountdownFinished();
        }
    }

}
