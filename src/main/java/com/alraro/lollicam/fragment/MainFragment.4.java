package com.alraro.lollicam.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.SlotManager.SlotItemData;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.InteractionDialog;
import com.alraro.lollicam.dialog.ProgressDialog;
import com.alraro.lollicam.location.GeofenceManager;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsNetworkLoader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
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

public class MainFragment extends BaseFragment implements
        CameraController.CameraListener, FilterSlotFragment.FilterSlotListener,
        ItemSlotFragment.ItemSlotListener, CameraFragment.ShutterModeListener,
        LocationService.GeofenceListener, LocationService.LocationUpdateListener, LocationService.ConnectionListener,
        LocationProvider.LocationCallback, ContentsDownloader.DownloadListener, ContentsRemover.RemoveCallback,
        OrientationSensor.OrientationListener, CameraControlLayout.CameraControlListener, GlView.GlViewListener,
        GestureHandler.OnGestureActionListener {

    public static final String TAG;

    public interface Callback {
        void onAction();
    }

    public class ShutterCountdownTimer extends CountDownTimer {

        private int nightCount;

        public ShutterCountdownTimer(long millisInFuture, int initialCount) {
            // The timer ticks every 950 ms. Each tick shows the current count and lowers it by
            // one.
            super(millisInFuture, 950L);
            nightCount = initialCount;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Post-decrement shows the value before lowering it, so an initial count of 3 shows 3,
            // then 2, then 1.
            showText(String.valueOf(nightCount--), 1);
            controlFragment.animateShutterTimer();
            if (SLConfig.isDebug()) {
                SLLog.i(TAG, "Countdown onTick: millisUntilFinished=" + millisUntilFinished);
            }
        }

        @Override
        public void onFinish() {
            // When the countdown ends, NORMAL mode takes a photo and every other mode takes a
            // video shot. After either one the shutter UI is reset.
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
        public Thread newThread(@NonNull Runnable runnable) {
            // All tasks passed to workExecutor run on this one named thread, one after another.
            return new Thread (runnable, "MainWork");
        }
    }

    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + msg.what);
            }
            // Message 6 is acted on only while a recording is running (recordStartTime > 0). It
            // stops recording, then enters the max state with pause false, so the clips are merged
            // and the timer reset.
            if (msg.what == 6
                    && recordStartTime > 0) {
                stopVideoRecording(true);
                onMeetingRecordMaxState(false);
                ((MainActivity) activity).setRecordingState(false);
            }
        }
    }

    private ImageButton shutterButton;
    private ImageButton flashButton;
    private ImageButton galleryButton;
    private ImageButton captureButton;
    private RelativeLayout buttonLayout;

    private ContentsNetworkLoader contentsLoader;
    private GeoModeHelper geofenceListener;
    private CameraController cameraController;
    private GeofenceManager geofenceManager;
    private SlotManager cameraInfo;
    private ProgressDialog meetingHelper;
    private ItemSlotFragment itemSlot;
    private FilterSlotFragment filterSlot;
    private BeautySlotFragment beautySlot;
    private CameraFragment controlFragment;
    private FooterFragment previewFragment;

    private String pendingPath = null;

    private ArrayList<CircleProgressBar.Progress> progressList;
    private final LollicamVideoData videoData = new LollicamVideoData();

    private GlView glView = null;
    private CameraControlLayout cameraControlLayout = null;
    private View changeCameraView;

    /**
     * Holds CameraFragment.TAG or "PreviewFragment" and records which child fragment was last
     * switched in.
     */
    private String currentFragmentTag = "";
    private boolean cameraActive = true;

    private final MessageHandler messageHandler = new MessageHandler();
    private final Handler uiHandler = new Handler();

    private long recordStartTime = 0;
    private boolean isGeofenceEnabled = false;
    private boolean isCameraReady = false;
    private boolean resumed = false;
    /**
     * The camera and preview switches in showCameraUI and showCameraPreview run only while this is
     * set.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private boolean isNoInteraction = false;
    private boolean hasAnimation = false;

    private float aspectRatio = CameraController.DEFAULT_ASPECT_RATIO;
    private String intentAction = "android.intent.action.MAIN";
    private Uri outputUri = null;
    private boolean intentFlag = false;
    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;
    private int captureCount = 0;
    private InteractionDialog clipManager = new InteractionDialog();
    private int countdownSeconds = 0;
    /**
     * Single thread: cache deletion, audio file deletion and display updates are serialized in
     * submission order.
     */
    private Executor workExecutor =
            Executors.newSingleThreadExecutor(new MainWorkThreadFactory());
    private String enteredGeofenceId = "";
    private boolean geofenceIgnored = false;
    private boolean isCaptureAnimating = false;

    public void setFullscreen(boolean fullscreen) {
        hidePreview(fullscreen);
    }

    public void onClickCancelButton(View v) {
        // The clip is removed only when toggleGestureMode returns true.
        if (controlFragment.toggleGestureMode()) {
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
        // Any selected sticker is cleared before doodling text is shown.
        if (cameraInfo.getSelectedInfo() != null) {
            cameraInfo.setSelectedInfo((StickerInfo) null);
            updateToDisplayItem(false);
        }
        showDoodlingText();
        Analytics.sendEvent("Main","Main_Lollipen");
    }

    /**
     * Click Beauty Button
     */
    public void onClickBeautySlotButton(View v) {
        // Returns early only when the fragment is both not resumed and not added. Either one alone
        // lets the click through.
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

        // The content retry runs on the background executor, not the UI thread. Item lists are
        // reloaded only when the retry succeeds.
        if (isCameraReady) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String mode =
                            AppPreferences.getInstance(context)
                                    .getMarketingModeEnable();
                    if (contentsLoader.retry()) {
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

        // The cache directory is cleared on the work executor, so the deletion is ordered after
        // any display update already queued.
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String path = FileUtils.getCacheDirPath(context);
                FileUtils.deleteDirectory(path, false);
            }
        });

        if (controlFragment != null) {
            controlFragment.setGeoButtonVisibleNoAnim(false);

            if (!cameraInfo.isMultiSlot() && cameraInfo.getSlotCount() == 1) {
                SlotItemData slot = cameraInfo.getSlots().get(0);
            }
        }
        if (isFragmentAlive()) {
            // commitAllowingStateLoss lets the item slot be shown even after the host has saved
            // its state.
            getChildFragmentManager().beginTransaction().show(itemSlot).commitAllowingStateLoss();
            itemSlot.onShown();
        }

        if (geofenceManager != null) {
            boolean enabled = geofenceManager.isEnabled();
            if (enabled) {
                showGeoImagePopup();
            }
        }
    }

    private void handleGeofence() {
        // The geo button is shown only after a geofence was entered, while not already in geofence
        // mode, and while geofences are not being ignored.
        if (!TextUtils.isEmpty(enteredGeofenceId) && !controlFragment.isGeofenceMode()
                && !geofenceIgnored) {
            if (controlFragment != null) {
                controlFragment.showGeoButton();
            }
            if (geofenceManager != null) {
                GeofenceModel model = geofenceManager
                        .findGeofence(enteredGeofenceId);
                // The toast needs a live fragment for getString. The listener is told only when
                // the entered geofence is found.
                if (model != null && isFragmentAlive()) {
                    showGeofenceToast(getString(R.string.geofence_entered,
                            model.getName()));
                    if (geofenceListener != null) {
                        geofenceListener.onGeofenceEntered(model);
                    }
                }

            }
        } else if (controlFragment.isGeofenceMode() && !geofenceIgnored) {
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
        // True when any of the item, beauty or filter slots is visible. A null slot counts as
        // hidden.
        return filterSlot != null && filterSlot.isVisible();
    }

    private void clearAll() {
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String path = FileUtils.getCacheDirPath(context);
                FileUtils.deleteDirectory(path, false);
            }
        });
        controlFragment.clearItems();
        itemSlot.clearSelection();

        handleGeofence();
        controlFragment.setLockedItemInfoVisible(false, 0);
    }

    public void onContentSaved(String name) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onContentSaved " + name);
        }
    }

    public void clearAsFirst(boolean showLast, boolean showAd) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "clearAsFirst");
        }
        final String imagePath = videoData.getThumbnailPath();
        if (imagePath != null && SLConfig.isDebug()) {
            SLLog.d(TAG, "clear photo " + imagePath);
        }

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < videoData.getClipCount(); i++) {
                    FileUtils.deleteFile(pendingPath
                            + "/audio_"
                            + videoData.getClipCount() + ".mp3");
                }
            }
        });
        clearData();

        // With recordStartTime at 0, a later message 6 is ignored by MessageHandler.
        recordStartTime = 0;

        readyToShoot();
        showCameraUI(showLast);
        glView.setActive(false, false);
    }

    /**
     * Pending preview and video UI runnables are removed so that they cannot fire after returning
     * to the camera.
     */
    private void comebackFromVideoPreview() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "comebackFromVideoPreview");
        }
        showCameraUI(false);
        readyToShoot();
        updateToDisplayItem(false);
        glView.setActive(false, false);
        uiHandler.removeCallbacks(startPreviewRunnable);
        uiHandler.removeCallbacks(startVideoUiRunnable);
    }

    public void saveContents(boolean showLast) {

        final String imagePath = videoData.getThumbnailPath();
        // Recording is stopped only when a video path exists; a photo save skips this.
        if (videoData.getVideoPath() != null) {
            stopVideoRecording(true);
        }

        clearData();

        readyToShoot();
        showCameraUI(showLast);
        glView.setActive(false, false);

        // Save analytics are sent only for showLast. There is one event per slot, or a single
        // "null" event when there are no slots.
        if (showLast && cameraInfo != null) {
            List<SlotItemData> slots = cameraInfo.getSlots();
            if (slots != null && !slots.isEmpty()) {
                for (SlotItemData slot : slots) {
                    Analytics.sendEvent("Contents_Save", "image/jpeg", slot.info.id);
                }
            } else {
                Analytics.sendEvent("Contents_Save", "image/jpeg", "null");
            }

            // Filter events are sent only when a last info exists and the activity reports a
            // non-null filter id.
            if (cameraInfo.getLastInfo() != null) {
                String filterId = ((MainActivity) activity).getCurrentFilterId();
                if (filterId != null) {
                    Analytics.sendEvent("Contents_Save", "image/jpeg", filterId);
                    Analytics.sendEvent("Filter","Filter_Item", filterId);
                }
            }
        }
    }

    public void pauseCamera() {
        isGeofenceEnabled = true;
        applyCameraState(true, false);
        refreshCamera(true, false);
    }

    private void clearData() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "clearData");
        }
        // Resets the capture count and video data and re-enables the shutter, so the next shot
        // starts from an empty state.
        captureCount = 0;
        videoData.reset();
        isCaptureAnimating = false;
        shutterButton.setEnabled(true);
        shutterButton.setClickable(true);
        updateRatioButton(true);
    }

    private void readyToShoot() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "readyToShoot");
        }
        // Camera state is set first, then the camera is attached to the view, then it is resumed.
        applyCameraState(false, false);
        glView.setCameraAttached(true);
        resumeCamera();
    }

    private void applyCameraState(boolean active, boolean showTextureView) {
        cameraController.setActive(active);
        glView.setActive(active, showTextureView);
    }

    private void showCameraUI(boolean available) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "showCameraUI " + available + " " + controlFragment + " " + currentFragmentTag
                            + " " + glView.getVisibility());
        }
        if (cameraInfo != null && ((MainActivity) activity).hasPendingItems()) {
            List<SlotItemData> slots = cameraInfo.getSlots();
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
            // The button bar stays hidden while doodling is showing.
            if (isDoodlingShowing()) {
                buttonLayout.setVisibility(View.GONE);
            } else {

                buttonLayout.setVisibility(View.VISIBLE);
            }
        }

        cameraControlLayout.refresh();

        // The switch back to the camera fragment happens only while busy is set and the camera
        // fragment is not already current. This keeps the same transaction from running twice.
        if (isFragmentAlive() && busy.get()
                && !currentFragmentTag.equals(CameraFragment.TAG)) {

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // With no control fragment yet, it is taken from the activity, and any CameraFragment
            // already registered under the same tag is removed first.
            if (controlFragment == null) {
                controlFragment = ((MainActivity) activity).getCameraFragment();
                if (controlFragment != null) {
                    controlFragment.setListener(this);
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

            // commit() throws IllegalStateException once the host has saved its state. The same
            // transaction is then committed with commitAllowingStateLoss so the fragment switch
            // still happens.
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.e(TAG, "" + e);
                }
                transaction.commitAllowingStateLoss();
            }

            postInteractionTimeout("showCameraUI");

            // The tag is updated only after the transaction is committed. The preview methods
            // check it to decide whether a preview may be added.
            currentFragmentTag = CameraFragment.TAG;

            ((MainActivity) activity).setCameraUiVisible(true);
        }
        updateBarVisibility(true);
    }

    private void showCameraPreview(boolean capture) {
        updateBarVisibility(false);
        if (glView != null) {
            glView.clearOverlay();
        }
        cameraControlLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        // A preview is added only while the camera fragment is current, so two previews are never
        // stacked by this method.
        if (isFragmentAlive() && busy.get() && currentFragmentTag.equals(CameraFragment.TAG)) {

            previewFragment = new PhotoPreviewFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("KeyItemSelected", capture);
            bundle.putBoolean("KeyDoodlingOnly", cameraInfo.isEmptyAndSelected());
            // Any intent action other than MAIN is treated as intent mode.
            bundle.putBoolean("KeyIntentMode", !intentAction.equals("android.intent.action.MAIN"));
            bundle.putParcelable("KeyLollicamData", videoData);
            bundle.putFloat("KeyCameraRatio", aspectRatio);
            // The tutorial flag is set on the first photo preview that has at least one slot.
            // After that isNoInteraction stays true for this fragment.
            if (!isNoInteraction) {
                if (cameraInfo != null && cameraInfo.getSlotCount() > 0) {
                    isNoInteraction = true;
                    bundle.putBoolean("KeyTutorial", true);
                }
            }
            previewFragment.setArguments(bundle);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, previewFragment, "PreviewFragment");
            if (controlFragment != null && controlFragment.isVisible()) {
                transaction.hide(controlFragment);
            }
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.e(TAG, "" + e);
                }
                transaction.commitAllowingStateLoss();
            }

            cancelInteractionTimeout("showCameraUI");

            ((MainActivity) activity).setCameraUiVisible(false);

            currentFragmentTag = "PreviewFragment";
        }
    }

    private void showVideoPreviewUI(boolean capture) {
        if (glView != null) {
            glView.clearItems();
            glView.clearOverlay();
        }
        cameraControlLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);

        if (isFragmentAlive() && busy.get()
                && currentFragmentTag.equals(CameraFragment.TAG)) {
            previewFragment = new VideoPreviewFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("KeyIntentMode", !intentAction.equals("android.intent.action.MAIN"));
            bundle.putBoolean("KeyCapture", capture);
            bundle.putParcelable("KeyLollicamData", videoData);
            bundle.putFloat("KeyCameraRatio", aspectRatio);
            // Progress entries are passed only when a list exists.
            if (progressList != null) {
                bundle.putParcelableArrayList("KeyProgress", progressList);
            }
            // The video tutorial flag is passed only on the first video preview shown by this
            // fragment.
            if (!hasAnimation) {
                hasAnimation = true;
                bundle.putBoolean("KeyTutorial", true);
            }
            previewFragment.setArguments(bundle);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            if (controlFragment != null && controlFragment.isVisible()) {
                transaction.hide(controlFragment);
            }
            transaction.add(R.id.fragment_container, previewFragment, "PreviewFragment");
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.e(TAG, "" + e);
                }
                transaction.commitAllowingStateLoss();
            }

            cancelInteractionTimeout("showVideoPreviewUI");

            ((MainActivity) activity).setCameraUiVisible(false);

            currentFragmentTag = "PreviewFragment";
        }
    }

    private void onMeetingRecordMaxState(final boolean pause) {
        isCaptureAnimating = true;
        // If a preview fragment is already attached, camera and rendering are stopped. Otherwise
        // the clips are merged on the UI thread, and then the recording is closed when pause is
        // true or the timer is reset when it is false.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("PreviewFragment");
        if (fragment != null) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onMeetingRecordMaxState ");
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
                        resetRecordingTimer();
                    }
                }
            });
        }
    }

    private void clearEffects() {
        glView.clearFilter();
        glView.clearItems();
    }

    private void updateFilterUi() {
        glView.clearItems();
        String filter = null;
        if (cameraInfo.getLastInfo() != null) {
            filter = cameraInfo.getLastInfo().id;
        }
        // Strength comes from preferences and is keyed by filter id.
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
            controlFragment.updateFilterIcon(false);
        }
    }

    private void updateToDisplayItemInternal(boolean filterOnly) {
        SLLog.d(TAG, "updateToDisplayItemInternal " + filterOnly + " " + cameraInfo.getSlotCount() + " " + cameraInfo.getSelectedInfo() + " " + cameraInfo.isTracked());
        if (cameraInfo != null) {
            // The filter-only path returns early and leaves the item list untouched. Vignette and
            // blur are only switched on here, never off.
            if (filterOnly) {
                String filter = null;
                if (cameraInfo.getLastInfo() != null) {
                    filter = cameraInfo.getLastInfo().id;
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
            // With no slots and no selected sticker, only the filter is shown.
            if (cameraInfo.getSlotCount() == 0
                    && cameraInfo.getSelectedInfo() == null) {
                updateFilterUi();
            } else {
                controlFragment.onItemsUpdated();

                // The filter is reapplied only when there is no primary slot or the slots are
                // tracked. Its strength is not set on this path.
                if (cameraInfo.getPrimarySlot() == null || cameraInfo.isTracked()) {
                    if (cameraInfo.getLastInfo() != null) {
                        String filter = cameraInfo.getLastInfo().id;
                        if (filter != null) {
                            glView.setFilter(filter);
                        } else {
                            glView.clearFilter();
                        }
                    }
                }

                glView.clearItems();
                List<SlotItemData> list = cameraInfo.getSlots();
                // The first slot replaces whatever the view holds and later slots are appended.
                // For example, three slots a, b, c give setItem(a), addItem(b), addItem(c).
                for (int i = 0; i < list.size(); i++) {
                    SlotItemData data = list.get(i);
                    if (i == 0) {
                        glView.setItem(data.info.id);
                    } else {
                        glView.addItem(data.info.id);
                    }
                }

                StickerInfo doodling = cameraInfo.getSelectedInfo();
                if (doodling != null) {
                    List<String> list2 = doodling.keywords;
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "doodling sticker " + list2.size());
                    }
                    // The doodling sticker is drawn through its first keyword, so keywords must
                    // hold at least one entry. It becomes the sole item when there are no slots;
                    // otherwise it is appended after them.
                    if (list.size() == 0) {
                        glView.setItem(list2.get(0));
                    } else {
                        glView.addItem(list2.get(0));
                    }
                }
            }
        }
    }

    public boolean updateToDisplayItem(final boolean filterOnly) {
        // On the main thread the update is handed to the work executor
        if (Looper.myLooper() == Looper.getMainLooper()) {
            workExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SLLog.d(TAG, "updateToDisplayItem (executor)");
                    updateToDisplayItemInternal(filterOnly);
                }
            });
        } else {
            SLLog.d(TAG, "updateToDisplayItem");
            updateToDisplayItemInternal(filterOnly);
        }

        // Returns true on both paths, including before a queued update has run.
        return true;
    }

    public void onItemSelected(int position) {
        if (cameraInfo != null) {
            SlotItemData slot = cameraInfo.getSlot(position);
            if (slot != null) {
                removeItem(slot.row, slot.column);
            }
        }
    }

    private void removeItem(int row, int column) {
        // Returns with nothing to do when no slot is filled.
        if (cameraInfo != null && cameraInfo.getSlotCount() == 0) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "current item data is null.");
            }
            return;
        }
        itemSlot.unselectItem(row, column);
        int index = cameraInfo.indexOfSlot(row, column);
        // indexOfSlot returns -1 when no slot matches. The control fragment is told first, with
        // slot names read before the slot is removed.
        if (index != -1) {
            controlFragment.onItemRemoved(index, cameraInfo.getSlotNames());
            cameraInfo.removeSlot(index);
        }
        updateToDisplayItem(false);
    }

    private void unselectAll() {
        List<SlotItemData> slots = cameraInfo.getSlots();
        for (SlotItemData slot : slots) {
            itemSlot.unselectItem(slot.row, slot.column);
        }
        cameraInfo.clear();
        controlFragment.setLockedItemInfoVisible(false, 0);
    }

    public void resetItems() {
        List<SlotItemData> slots = cameraInfo.getSlots();
        for (SlotItemData slot : slots) {
            itemSlot.unselectItem(slot.row, slot.column);
        }
        // After clearing, the last saved filter's strength is pushed to the filter slot and
        // applied. Nothing is applied when there is no saved filter.
        cameraInfo.clear();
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

    private void updateCameraControls() {
        if (cameraInfo != null) {
            // An item is present when any slot is filled or a doodling sticker is selected.
            boolean hasItem = cameraInfo.getSlotCount() > 0
                    || cameraInfo.getSelectedInfo() != null;
            if (hasItem) {
                if (cameraInfo.isRefreshPending()) {
                    glView.clearFilter();
                }
                if (cameraInfo.hasActiveItem() || cameraInfo.getSelectedInfo() != null) {
                    glView.clearItems();
                }
            }
        }
    }

    private void selectItem(SlotItemData data) {
        glView.setActive(false, false);
        int row = data.row;
        int column = data.column;
        if (cameraInfo != null) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "selectItem " + data.info.id + " " + data.info.name);
            }
            // addSlot returns the slot it displaced, if any. That slot's cell is unselected so
            // that only the new one shows as chosen.
            SlotItemData oldData = cameraInfo.addSlot(data);
            if (oldData != null) {
                itemSlot.unselectItem(oldData.row, oldData.column);
            }

            // Negative row or column skips the grid selection and the control fragment update, but
            // the display is still refreshed.
            if (row >= 0 && column >= 0) {
                itemSlot.setItemSelected(row, itemSlot.getItemIndex(row, column));
                controlFragment.onItemAdded(cameraInfo.getSlotNames());
            }

            if (!updateToDisplayItem(false)) {
                onPreviewToggled(false);
            }
        }
    }

}
