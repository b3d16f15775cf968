package com.alraro.lollicam.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.alraro.lollicam.AppConfig;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.base.NamedRunnable;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.InteractionDialog;
import com.alraro.lollicam.dialog.LowMemoryDialog;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.media.MediaRecorder;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.store.ItemStore;
import com.alraro.lollicam.utils.AnimationUtils2;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.menu.MenuView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainFragment extends BaseFragment implements CameraController.Listener,
        FilterSlotFragment.Listener, ItemSlotFragment.Listener, ControlFragment.Listener,
        LocationService.LocationListener, LocationService.AddressListener, LocationService.ProviderListener,
        LocationProvider.Listener, ContentsDownloader.Listener,
        ContentsRemover.Listener, OrientationSensor.Listener, CameraControlLayout.Listener, GlView.Listener,
        MenuView.Listener {
    public static final String TAG = "MainFragment";

    /**
     * isRecordingActive compares with "> RECORD_OFF", so OFF must stay the lowest value.
     */
    private static final int RECORD_OFF = 0;
    private static final int RECORD_ON = 1;
    private static final int RECORD_PAUSE = 2;
    private static final int RECORD_STOP = 3;

    private static final int MSG_RECORDING_TIMESTAMP_MAX = 6;

    private TextView animText;

    private SlotManager cameraInfo;

    private LocationProvider locationProvider;

    private CameraController cameraController;

    private LollicamVideoData.SaveType saveType;

    private ImageView previewImage;

    private com.facebook.imagepipeline.c.g imagePipeline;

    private FrameLayout cameraContainer;

    private View controlPanel;

    private RelativeLayout buttonLayout;

    private ImageButton flashButton;

    private ImageButton shutterButton;

    private View flipButton;

    private ImageButton galleryButton;

    private ItemSlotFragment itemSlot;

    private ControlFragment controlFragment;

    private FilterSlotFragment filterSlot;
    private BeautySlotFragment beautySlot;
    private DoodlingTextFragment doodlingFragment;

    private ArrayList<CircleProgressBar.Progress> progressList;

    private int recordingStatus = 0;

    private String pendingPath = null;

    private final LollicamVideoData videoData = new LollicamVideoData();

    private GlView glView = null;

    private CameraControlLayout cameraControlLayout = null;

    private OrientationSensor orientationSensor = null;

    private MediaRecorder mediaRecorder = null;

    private String currentFragmentTag = "";

    private boolean cameraActive = true;

    private final MessageHandler messageHandler = new MessageHandler();

    private final Handler uiHandler = new Handler();

    private int timerIndex = 0;

    private ShutterCountdownTimer countdownTimer = null;

    private List<ItemData> items = new ArrayList<>();

    private boolean isBusy = false;

    private long recordStartTime = 0;

    // true while the front camera is in use
    private boolean isEnabled = true;

    private boolean isGeofenceEnabled = false;

    private boolean isAudioOnly = false;

    private boolean resumed = false;

    private final AtomicBoolean busy = new AtomicBoolean(false);

    private float aspectRatio = CameraController.RATIO_FULL;

    private String intentAction = Intent.ACTION_MAIN;

    private Uri outputUri = null;

    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;

    private int captureCount = 0;

    private long lastCaptureTime = 0;

    private InteractionDialog clipManager = new InteractionDialog();

    private boolean isCapturing3 = false;

    private boolean pendingCapture = false;

    private float previewScale = 0.0f;

    private Executor workExecutor = Executors.newSingleThreadExecutor(new MainWorkThreadFactory());

    private boolean isCaptureAnimating = false;

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + msg.what);
            }
            switch (msg.what) {
                case MSG_RECORDING_TIMESTAMP_MAX:
                    // Acts only while a recording is still running. It stops at once, skipping the
                    // one-second minimum.
                    if (recordStartTime > 0) {
                        stopVideoRecording(true);
                        onMeetingRecordMaxState(false);
                        ((MainActivity) activity).setLocked(false);
                    }
                    break;
                default:
            }
        }
    }

    public interface Callback {
        void onAction();
    }

    public class ShutterCountdownTimer extends CountDownTimer {
        private int remaining;

        public ShutterCountdownTimer(long millisInFuture, int seconds) {
            // The tick interval is kept slightly under one second so scheduling drift cannot push
            // the last whole second below the interval and drop its tick. For 3 s the ticks fall
            // near 3000, 2050 and 1100 ms and show 3, 2, 1.
            super(millisInFuture, 950);
            this.remaining = seconds;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Post-decrement shows the current count first, then counts down for the next tick.
            showText(String.valueOf(this.remaining--), 1);
            controlFragment.animateShutterTimer();

            if (SLConfig.isDebug()) {
                SLLog.i(TAG, "Countdown onTick: millisUntilFinished=" + millisUntilFinished);
            }
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the shutter mode decides between a photo and a video shot,
            // the same choice as an immediate capture.
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                captureImage();
            } else {
                captureVideoShot();
            }
            controlFragment.onShutterReset();
        }
    }

    private class MainWorkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "MainWork");
        }
    }

    private boolean selectFilter(StickerInfo info, boolean text) {
        if (SLConfig.isDebug()) {
            SLLog.i(TAG, "select filter= " + info);
        }
        if (info != null) {
            // Only "normal" locale filters show their name, are saved as the last filter and
            // update the display. Others are only recorded in the slot manager. A null filter is
            // ignored, and the result is always true.
            if (TextUtils.equals(info.locale, "normal")) {
                SLLog.i(TAG, "selected filter= " + info.name);
                if (cameraInfo != null) {
                    cameraInfo.setLastInfo(info);
                }
                if (text) {
                    showText(info.name, 0);
                }
                AppPreferences.getInstance(context).setLastFilter(info);
                updateToDisplayItem(true);
            } else if (cameraInfo != null) {
                cameraInfo.setLastInfo(info);
            }
        }
        return true;
    }

    public void refreshCamera(boolean update) {
        if (controlFragment != null) {
            // The beauty toggle is synced from preferences before the camera restarts.
            controlFragment.setBeautySelected(AppPreferences.getInstance(context).isFaceBeautifying());
        }
        cameraController.restart(update);
        glView.refreshView();
    }

    private void showText(String msg, int type) {
        // Type 0 shows 60 sp text. Type 1 shows 100 sp text that hides when its animation ends.
        // Other types do nothing.
        if (type == 0) {
            animText.setVisibility(View.VISIBLE);
            animText.setTextSize(60);
            animText.setText(msg);

            Animation anim = AnimationUtils2.createAnimation(context, 1, animText);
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
        // PAUSE and STOP also count as active; only OFF does not.
        return recordingStatus > RECORD_OFF;
    }

    private boolean isRecordingPaused() {
        // A stopped recording is also treated as paused.
        return recordingStatus == RECORD_PAUSE || recordingStatus == RECORD_STOP;
    }

    private String getRecordingStatusText() {
        return getRecordStateName(recordingStatus);
    }

    private void setRecordingStatus(int status) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setRecordingStatus " + getRecordStateName(recordingStatus) + "->" + getRecordStateName(status));
        }
        recordingStatus = status;
    }

    private int getRecordingStatus() {
        return recordingStatus;
    }

    public void startCountAndCapture() {
        // Returns only when the fragment is neither resumed nor added.
        if (!resumed && !isAdded()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "cancel startCountAndCapture");
            }
            return;
        }
        if (isRecordingActive()) {
            return;
        }

        // A countdown or capture starts only before any clip has been recorded. Otherwise a toast
        // explains that capture is unavailable.
        if (videoData.getTotalDuration() == 0) {
            // Pressing again while a countdown runs cancels it instead of starting another.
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
                    // Seconds come from R.array.timer_array at timerIndex. A value of 3 gives a
                    // 3000 ms timer. Buttons stay disabled until the countdown is cancelled or the
                    // capture re-enables them.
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

    public void switchCameraUI(final View view) {

        if (controlFragment != null) {
            // The shutter is disabled during the click animation. The camera flips only when the
            // animation ends.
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

    private void flipCamera(boolean isUser) {
        if (cameraController != null && cameraController.isOpened()) {
            // The facing flag is toggled first, so the checks below refer to the camera just
            // selected.
            isEnabled = !isEnabled;

            if (controlFragment != null) {
                controlFragment.onCameraStateChanged(isEnabled);
            }

            if (cameraControlLayout != null) {
                cameraControlLayout.reset();
                cameraControlLayout.update();
            }
            if (isUser) {
                Analytics.sendEvent("Main", "Main_Flip_Camera", isEnabled ? "front" : "rear");
            }

            // The flip button stays enabled only when the controller reports more than one camera
            // for the new facing, and only if the button is visible.
            if (isEnabled) {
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

    private void cancelCountdown() {
        // Buttons are re-enabled only when a timer was actually running.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            setButtonsEnabled(true);
        }
    }

    private void captureVideoShot() {
        // Nothing is captured while the fragment serves a video-capture intent.
        if (intentAction.equals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        videoData.reset();
        if (locationProvider != null) {
            videoData.setLocation(locationProvider.getLocation());
        }

        if (cameraInfo != null && cameraInfo.getSlotCount() > 0) {
            List<SlotManager.SlotItemData> slots = cameraInfo.getSlots();

            boolean changed = false;

            // Every slotted item is updated in the item store. The slot list is refreshed once,
            // only if any update reported a change.
            for (SlotManager.SlotItemData data : slots) {
                int column = data.column;
                int filterIndex = data.row;

                ItemData info = this.itemSlot.getItem(filterIndex, column);

                ItemStore instance = ItemStore.getInstance(context);
                boolean updated = instance.updateItem(info);

                changed |= updated;
            }

            if (changed) {
                this.itemSlot.refresh();
            }

            // The watermark label is set only when at least one slot is in use.
            String path = FileUtils.getAppDir(activity) + "watermark_1.png";
            videoData.setLabel(path);
        }

        cancelCountdown();
        setButtonsEnabled(true);
        controlFragment.setShutterEnabled(false);

        // The shot counter restarts for each video shot.
        captureCount = 0;

        glView.reset();

        videoData.addClip(-1, "");

        captureGifAndAnimation(true);
    }

    private void captureGifAndAnimation(boolean start) {
        saveType = LollicamVideoData.SaveType.GIF;

        long duration = 0;
        // Time since the previous shot. If it was 50 ms ago, the next shot waits 150 ms. The first
        // shot of a series never waits.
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

                // The last-capture time is taken when the shot actually fires, not when it is
                // scheduled.
                lastCaptureTime = System.currentTimeMillis();

                glView.capture(3);

                cameraControlLayout.startAnimation();
            }
        }, duration);
    }

    private void captureImage() {
        if (intentAction.equals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        applyCameraState(true, true);

        if (locationProvider != null) {
            videoData.setLocation(locationProvider.getLocation());
        }

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "selected " + cameraInfo.getSlotCount());
        }
        if (cameraInfo != null && cameraInfo.getSlotCount() > 0) {
            List<SlotManager.SlotItemData> slots = cameraInfo.getSlots();

            boolean changed = false;

            for (SlotManager.SlotItemData data : slots) {
                int column = data.column;
                int filterIndex = data.row;

                // Geo filter items are skipped when updating the item store.
                if (!isGeoFilter(filterIndex)) {
                    ItemData info = this.itemSlot.getItem(filterIndex, column);

                    ItemStore instance = ItemStore.getInstance(context);
                    boolean updated = instance.updateItem(info);

                    changed |= updated;
                }
            }

            if (changed) {
                this.itemSlot.refresh();
            }
        }

        // Every photo uses the same file name in the pending directory.
        String path = pendingPath + "/picFile0.jpg";

        if (glView != null) {
            glView.saveImage(path, 3);
        }

        if (controlFragment != null) {
            controlFragment.setShutterEnabled(false);
        }

        cancelCountdown();
        // Buttons are re-enabled after cancelling the countdown, whether or not a timer was
        // running.
        setButtonsEnabled(true);

        cameraControlLayout.startAnimation();
    }

    private boolean isGeoFilter(int filterIndex) {
        // A null item list or an out-of-range index counts as not geo.
        return this.items != null && filterIndex >= 0 && filterIndex < this.items.size() && TextUtils.equals("Geo", this.items.get(filterIndex).title);
    }

    public void mergeClips() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "mergeClips");
        }
        // Each merge gets a new timestamped file in the video directory.
        String path = FileUtils.getVideoDir() + "/video_" + FileUtils.getTimestamp() + ".mp4";

        videoData.setVideoPath(path);
        // Preview is stopped before the GL view flushes the clips.
        cameraController.stopPreview();
        showVideoPreviewUI(false);
        glView.flush();
    }

    public void onClickFlashButton(View view) {
        // The selection state is toggled first and then drives the flash.
        flashButton.setSelected(!flashButton.isSelected());
        if (flashButton.isSelected()) {
            cameraController.setFlashEnabled(true);
            flashButton.startAnimation(AnimationUtils2.createAnimation(flashButton.getContext(), 5, flashButton));
        } else {
            cameraController.setFlashEnabled(false);
            flashButton.startAnimation(AnimationUtils2.createAnimation(flashButton.getContext(), 5, flashButton));
        }
        Analytics.sendEvent("Main", "Main_Flash", flashButton.isSelected() ? "1" : "0");
    }

    private void resetRecordingUi() {
        updateToDisplayItem(false);

        beautySlot.reset();

        clearData();

        controlFragment.setStickerBarEnabled(true);

        ((MainActivity) activity).resetCamera();

        controlFragment.showFloatingView();
    }

    public void removeClip(boolean toast) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "remove clip " + videoData.getClipCount() + " " + videoData.getTotalDuration());
        }
        if (toast) {
            Toast toastNotice = Toast.makeText(context, R.string.msg_please_long_click, Toast.LENGTH_SHORT);
            toastNotice.setGravity(Gravity.CENTER, 0, 0);
            toastNotice.show();
        }
        // Drops the most recent clip.
        videoData.undo();

        isCaptureAnimating = false;

        long count = videoData.getClipCount();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "remove clip exist " + count);
        }
        // With no clips left, the preview and clip state return to their empty state.
        if (count == 0) {
            hidePreview(false);

            resetClipState();

            controlFragment.resetUI();
        } else {
            if (isPreviewShowing()) {
                glView.setSpeedEnabled(false);

                onRecordClosed();
            }
        }
    }

    private float getTotalProgress() {
        float progress = 0;
        // Returns 0 before the first recording has stopped and filled the list.
        if (progressList != null) {
            for (CircleProgressBar.Progress p : progressList) {
                progress += p.length;
            }
        }
        return progress;
    }

    public boolean startVideoRecording(boolean audioOnly, boolean force) {
        // A forced start discards all earlier clips and also starts the repeating capture
        // animation below.
        if (force) {
            videoData.reset();
        }

        saveType = LollicamVideoData.SaveType.VIDEO;

        // Recording is refused for an image-capture intent or while the GL view cannot record.
        if (intentAction.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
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
            // The clips share a 15000 ms total. At the limit, or while a capture animation runs,
            // the clips are merged instead and false is returned.
            if (getTotalProgress() >= 15000 || isCaptureAnimating) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "startVideoRecording reach max");
                }
                mergeClips();
                resetRecordingTimer();
                return false;
            }
            if (audioOnly) {
                // Audio-only clips are capped at 3000 ms and refused once the total reaches 3000
                // ms.
                if (videoData.getTotalDuration() >= 3000) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "startVideoRecording reach max");
                    }
                    onMeetingRecordMaxState(true);
                    return false;
                }
                duration = 3000;
            } else {
                // The clip gets the rest of the budget. With 4200 ms already recorded, it may last
                // 10800 ms.
                duration = 15000 - videoData.getTotalDuration();
            }
        } else {
            // Other shutter modes have a 6000 ms total budget.
            duration = 6000 - videoData.getTotalDuration();
        }

        controlFragment.setEnableButtons(false);

        if (locationProvider != null) {
            videoData.setLocation(locationProvider.getLocation());
        }

        // Without slots, the finished flag is reset only for the first clip. With slots, it is
        // always set.
        if (cameraInfo == null || cameraInfo.getSlotCount() == 0) {
            if (videoData.getClipCount() == 0) {
                videoData.resetFinished();
            }
        } else {
            videoData.setFinished(true);

            if (!audioOnly) {
                List<SlotManager.SlotItemData> slots = cameraInfo.getSlots();

                boolean changed = false;

                for (SlotManager.SlotItemData data : slots) {
                    int column = data.column;
                    int filterIndex = data.row;

                    ItemData info = this.itemSlot.getItem(filterIndex, column);

                    ItemStore instance = ItemStore.getInstance(context);
                    boolean updated = instance.updateItem(info);

                    changed |= updated;
                }

                if (changed) {
                    this.itemSlot.refresh();
                }
            }
        }

        boolean recordStarted = false;

        this.isAudioOnly = audioOnly;
        if (audioOnly) {
            // Audio-only recording skips the recording UI and always uses clip index 0.
            mediaRecorder.start();

            glView.startRecording(0, videoData.getOrientation(), duration, audioOnly, cameraController.isFrontCamera(), true, videoData.isFinished());
            videoData.addClip(0, "");
        } else {
            // The index is read before addClip, so it is the zero-based index of the new clip. The
            // third clip records audio_2.mp3.
            int videoIndex = videoData.getClipCount();
            String audioPath = pendingPath + "/audio_" + videoData.getClipCount() + ".mp3";
            videoData.addClip(0, audioPath);

            if (videoData.getTotalDuration() == 0) {
                // the first clip fixes the orientation of the whole video
                int orientation = orientationSensor.getOrientation();

                videoData.setOrientation(orientation);

                glView.startRecording(videoIndex, orientation, duration, audioOnly, cameraController.isFrontCamera(), canStartRecording(), videoData.isFinished());

                recordStarted = true;
            } else {
                glView.startRecording(videoIndex, videoData.getOrientation(), duration, audioOnly, cameraController.isFrontCamera(), canStartRecording(), videoData.isFinished());
            }

            // The start animation plays only for the first clip.
            onRecordingStarted(recordStarted);
        }

        // Reset after onRecordingStarted, so the one-second minimum in stopVideoRecording counts
        // from here.
        recordStartTime = Calendar.getInstance().getTimeInMillis();
        videoData.setShutterMode(shutterMode);
        setRecordingStatus(RECORD_ON);

        if (force) {
            postCaptureAnimation(0);
        }

        if (AppConfig.isCrashlyticsEnabled()) {
            String text = "start_recording";
            Crashlytics.getInstance().core.setString("last_UI_action", text);
        }

        return true;
    }

    private void postCaptureAnimation(long delay) {
        // Removing first keeps at most one animation pending.
        uiHandler.removeCallbacks(captureAnimation);
        uiHandler.postDelayed(captureAnimation, delay);
    }

    private void cancelCaptureAnimation() {
        uiHandler.removeCallbacks(captureAnimation);
    }

    private Runnable captureAnimation = new Runnable() {
        @Override
        public void run() {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "captureAnimation");
            }
            cameraControlLayout.startAnimation();

            // Repeats every 200 ms until the preview is showing. cancelCaptureAnimation ends the
            // loop.
            if (!isPreviewShowing()) {
                postCaptureAnimation(200);
            }
        }
    };

    private void updateRatioButton(boolean enable) {
        galleryButton.setClickable(enable);
        galleryButton.setEnabled(enable);
        // Any ratio other than full or 0.75 shows the 1:1 icon.
        if (aspectRatio == CameraController.RATIO_FULL) {
            galleryButton.setImageResource(R.drawable.camera_ratio_full);
        } else if (aspectRatio == 0.75f) {
            galleryButton.setImageResource(R.drawable.camera_ratio_4to3);
        } else {
            galleryButton.setImageResource(R.drawable.camera_ratio_1to1);
        }
    }

    private void onRecordingStarted(boolean animate) {
        controlFragment.setDeleting(false);

        // Shutter and ratio button stay disabled while recording. stopVideoRecording re-enables
        // the control buttons.
        shutterButton.setEnabled(false);
        shutterButton.setClickable(false);
        updateRatioButton(false);
        cancelCountdown();

        controlFragment.startRecordingUI(animate);
        recordStartTime = Calendar.getInstance().getTimeInMillis();
    }

    public boolean isCapturing() {
        return isBusy;
    }

    public void stopVideoRecording(boolean now) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "stopVideoRecording " + now);
        }

        isGeofenceEnabled = false;

        // Drops any pending max-duration message so it cannot stop a later recording.
        messageHandler.removeMessages(MSG_RECORDING_TIMESTAMP_MAX);

        cancelCaptureAnimation();

        // A non-zero start time means a recording is running. It is cleared below, so a second
        // stop call does nothing.
        if (recordStartTime > 0) {

            long duration = Calendar.getInstance().getTimeInMillis() - recordStartTime;
            // a clip lasts at least one second
            if (!now && duration < 1000) {
                // A stop that comes too early is re-posted for the rest of the second with
                // now=true, so it cannot delay again. A stop at 350 ms runs after 650 ms more.
                uiHandler.postDelayed(new NamedRunnable() {
                    @Override
                    protected void execute() {
                        stopVideoRecording(true);
                    }
                }, 1000 - duration);
                return;
            }

            controlFragment.setEnableButtons(true);
            recordStartTime = 0;

            setRecordingStatus(RECORD_STOP);

            int[] times = glView.getClipTimes();

            videoData.setLastClipDuration((long) times[1]);

            this.progressList = controlFragment.stopRecording();
            if (this.progressList != null) {
                for (CircleProgressBar.Progress p : this.progressList) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "stopRecording " + p.length + " " + p.start);
                    }
                }
            }

            // Finishing the recorder runs on the single "MainWork" thread, so finishes run in
            // order and off the UI thread. The result is posted back to the UI handler because
            // removeClip touches views.
            workExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean finished = mediaRecorder.finish();

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed finish discards the clip just recorded and tells the user
                            // with a toast.
                            if (!finished) {
                                removeClip(true);
                            }
                        }
                    });
                }
            });

            if (AppConfig.isCrashlyticsEnabled()) {
                String text = "stop_recording";
                Crashlytics.getInstance().core.setString("last_UI_action", text);
            }
        }
    }

    public void setZoomSpeed(boolean zoom, String speed) {
        if (zoom) {
            showText(speed + "x", 0);
        }
        // A speed that is not a number is ignored; the zoom text is already shown.
        try {
            float s = Float.parseFloat(speed);

            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                // In normal mode, 1x hides the GL view and turns speed off. Any other speed shows
                // the view.
                if (s == 1.0f) {
                    glView.setVisibility(View.INVISIBLE);
                    glView.setSpeedEnabled(false);
                } else {
                    if (glView.getVisibility() != View.VISIBLE) {
                        glView.setVisibility(View.VISIBLE);
                    }
                    glView.setSpeed(s);
                    glView.setSpeedEnabled(true);
                }
            } else {
                glView.setSpeed(s);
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
    public void onRemoved(int count, int index, String name) {
        // For several items the count is put in front of the message. A single item shows its icon
        // when the icon file can be loaded.
        if (count > 1) {
            Snackbar.make(activity.findViewById(android.R.id.content), count + getString(R.string.msg_remove_multiple_items), Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar bar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.msg_remove_one_item, Snackbar.LENGTH_SHORT);
            TextView message = (TextView) bar.getView().findViewById(R.id.snackbar_text);
            Drawable drawable = Drawable.createFromPath(FileUtils.getAppDir(context) + name);
            if (drawable != null) {
                // show the removed item's icon in front of the message
                drawable.setBounds(0, 0, message.getLineHeight(), message.getLineHeight());
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(" ");
                // The image span covers only the placeholder space appended just before it.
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
     * @param savedFile
     *            the savedFile
     */
    private void showFinishDialog(String savedFile) {
        // The dialog appears only while the busy flag is set, and it cannot be dismissed by
        // cancelling.
        if (busy.get()) {
            DialogFragment dialog = LowMemoryDialog.newInstance(savedFile, false);
            dialog.setCancelable(false);
            dialog.show(activity.getSupportFragmentManager(), "FinishDialog");
        }
    }
}
