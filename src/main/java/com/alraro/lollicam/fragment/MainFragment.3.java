package com.alraro.lollicam.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.ConfirmDialog;
import com.alraro.lollicam.dialog.ConfirmDialogFragment;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.Notice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsNetworkLoader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.store.DataStore;
import com.alraro.lollicam.store.ItemStore;
import com.alraro.lollicam.task.BackgroundTask;
import com.alraro.lollicam.utils.AnimationUtils2;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.NetworkUtils;
import com.alraro.lollicam.utils.ScreenInfo;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.gesture.GestureHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central screen fragment that takes the callbacks of the camera, filter and item slots, location,
 * downloads, orientation, the GL view and gestures. It drives the top and bottom bars, the shutter
 * countdown and the slot fragments.
 */
public class MainFragment extends BaseFragment implements CameraController.CameraListener, FilterSlotFragment.FilterSlotListener
    , ItemSlotFragment.ItemSlotListener, CameraFragment.ShutterModeListener, LocationService.LocationCallback
    , LocationService.LocationStateListener, LocationService.LocationErrorListener, LocationProvider.LocationCallback
    , ContentsDownloader.DownloadListener, ContentsRemover.RemoveCallback, OrientationSensor.OrientationListener
    , CameraControlLayout.CameraControlListener, GlView.GlViewListener, GestureHandler.OnGestureActionListener {

    /**
     * Every thread made here gets the same name, "MainWork", so in a thread dump they can only be
     * told apart by id.
     */
    private class MainWorkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "MainWork");
        }
    }

    public static final String TAG;

    public interface Callback {
        void onAction();
    }

    /**
     * Only message 6 does anything, and only while a recording is running (recordStartTime > 0).
     * Then it stops recording, clears the max-recording state and disables back. Every other
     * message is just logged in debug mode.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message m) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + m.what);
            }

            // message 6 ends a running recording
            if (m.what == 6 && recordStartTime > 0L) {
                stopVideoRecording(true);
                onMeetingRecordMaxState(false);
                ((MainActivity)activity).setBackEnabled(false);
            }

        }
    }

    /**
     * Shows a visible countdown and then fires the shutter. How many ticks happen depends on
     * millisInFuture and the tick interval, not on the countdown value. The countdown value only
     * sets the first number shown.
     */
    public class ShutterCountdownTimer extends CountDownTimer {

        private int remaining;

        public ShutterCountdownTimer(long millisInFuture, final int countdown) {
            // The tick interval is 950 ms, so each tick comes slightly before a full second has
            // passed.
            super(millisInFuture, 950);
            remaining = countdown;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Post-decrement: the current value is shown, then lowered. With countdown 3, the
            // ticks show "3", "2", "1" and so on.
            showText(String.valueOf(remaining--), 1);
            controlFragment.animateShutterTimer();
            if (SLConfig.isDebug()) {
                SLLog.v(TAG, "Countdown onTick: millisUntilFinished=" + millisUntilFinished);
            }
        }

        @Override
        public void onFinish() {
            // NORMAL mode takes a still image. Any other shutter mode takes a video shot. The
            // shutter UI is reset only after the capture call returns.
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                captureImage();
            } else {
                captureVideoShot();
            }
            controlFragment.onShutterReset();
        }

    }

    private CameraController cameraController;
    private BackgroundTask backgroundTask;
    private FooterFragment previewFragment;
    private CameraFragment controlFragment;
    private ItemSlotFragment itemSlot;
    private FilterSlotFragment filterSlot;
    private BeautySlotFragment beautySlot;
    private DoodlingTextFragment doodlingFragment;
    private ContentsNetworkLoader contentsLoader;
    private DataStore effectManager;
    private SlotManager cameraInfo;
    private String pendingPath = null;
    private GlView glView = null;
    private int timerIndex = 0;
    private boolean isCapturing = false;
    private boolean recordFlag = false;
    private boolean adsEnabled;
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private boolean hasAnimation = false;
    private float aspectRatio = CameraController.FULL_RATIO;
    private float exposureValue = 0;

    private RelativeLayout buttonLayout;
    private ImageButton shutterButton;
    private ImageButton flashButton;
    private ImageButton captureButton;
    private View flipButton;
    private ImageButton galleryButton;

    private View controlPanel;
    private View bottomBar;
    private int barHeight = 0;
    private int bottomRatioHeight = 0;
    private float topBarY = 0;
    private float bottomBarY = 0;
    private int countdownSeconds = 0;

    /**
     * Keeps the buttons so setButtonsEnabled can reach them later, then lays out the top row from
     * the camera feature levels.
     */
    public void layoutTopButtons(RelativeLayout topButtonsLayout, ImageButton shutterButton,
                                 ImageButton flashButton, ImageButton captureButton,
                                 ImageButton flipButton, ImageButton galleryButton,
                                 View leftPanel, View rightPanel) {

        buttonLayout = topButtonsLayout;
        this.shutterButton = shutterButton;
        this.flashButton = flashButton;
        this.captureButton = captureButton;
        this.flipButton = flipButton;
        this.galleryButton = galleryButton;

        // Camera information
        int backFeatures = cameraController.getFeatureLevel(Camera.CameraInfo.CAMERA_FACING_BACK);
        int frontFeatures = cameraController.getFeatureLevel(Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setTopButtons " + frontFeatures + " " + backFeatures);
        }

        // A level of 2 or more on either camera shows the left panel. Flip is enabled only when
        // the front camera itself reaches level 2.
        if (frontFeatures >= 2 || backFeatures >= 2) {

            leftPanel.setVisibility(View.VISIBLE);
            this.flipButton.setEnabled(frontFeatures >= 2);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rightPanel.getLayoutParams();
            params.weight = 1;
            rightPanel.setLayoutParams(params);

            // These params are reused from the previous layout, so the opposite rule has to be
            // removed. Otherwise CENTER_HORIZONTAL and ALIGN_PARENT_END would both stay set.
            // removeRule needs API 17.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)captureButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            captureButton.setLayoutParams(layoutParams);

        } else {

            leftPanel.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rightPanel.getLayoutParams();
            // With the left panel GONE, the right panel takes weight 1.56 instead of 1 to fill the
            // row.
            params.weight = 1.56f;
            rightPanel.setLayoutParams(params);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)captureButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            captureButton.setLayoutParams(layoutParams);

        }
    }

    /**
     * When running, both bars are white. FULL hides both bars, 3:4 hides only the top panel, and
     * 1:1 shows both. INVISIBLE keeps their layout space. When not running, 1:1 turns the bars
     * black and every other ratio removes them with GONE.
     */
    public void updateBarVisibility(boolean appRunning) {
        if (appRunning) {
            controlPanel.setBackgroundColor(Color.WHITE);
            bottomBar.setBackgroundColor(Color.WHITE);
            if (activity != null && ((MainActivity)activity).cameraRatio == CameraRatioType.RATIO_FULL) {
                controlPanel.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
            } else {
                if (((MainActivity)activity).cameraRatio == CameraRatioType.RATIO_3_TO_4) {
                    controlPanel.setVisibility(View.INVISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    controlPanel.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (activity != null && ((MainActivity)activity).cameraRatio == CameraRatioType.RATIO_1_TO_1) {
                controlPanel.setBackgroundColor(Color.BLACK);
                bottomBar.setBackgroundColor(Color.BLACK);
            } else {
                controlPanel.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when the doodling fragment is missing or already shown. Otherwise it swaps the
     * top controls for the text editor.
     */
    private void showDoodlingText() {

        if (doodlingFragment == null || doodlingFragment.isVisible()) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(doodlingFragment).commitAllowingStateLoss();

        controlFragment.setLockedItemInfoVisible(false, 0);

        if (controlFragment != null && controlFragment.isVisible()) {
            ft.hide(controlFragment);
        }

        buttonLayout.setVisibility(View.GONE);
        doodlingFragment.setUserVisibleHint(true);

        controlFragment.hideFloatingView();

    }

    /**
     * Returns from text editing to the normal controls. The bars are made visible again for the
     * current ratio.
     */
    public void showMainSlot() {

        buttonLayout.setVisibility(View.VISIBLE);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(doodlingFragment);
        ft.show(controlFragment);

        // If commit throws IllegalStateException, commitAllowingStateLoss is tried so the switch
        // still happens.
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "" + e);
            }
            ft.commitAllowingStateLoss();
        }

        refreshRatioAnimation();

        updateBarVisibility(true);
        controlFragment.showFloatingView();

    }

    /**
     * A null text is ignored. The text is stored as a "normal" item with a fresh updatedAt. It is
     * then selected from the "History" category.
     */
    public void onDoodlingTextSaved(StickerInfo text) {
        if (text == null) {
            return;
        }

        SLLog.d(TAG, "doodlingTextSaved " + text.id);

        if (doodlingFragment != null) {
            doodlingFragment.reset();
        }

        // The locale "normal" is the same marker that swipeFilterSlot uses to pick selectable
        // entries.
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
        // Selection is tried even when saveItem returned false. It stops silently when either the
        // category or the item is not found (-1).
        if (catIndex == -1) {
            return;
        }

        int index = itemSlot.indexOfItem(catIndex, text.id);
        if (index == -1) {
            return;
        }

        SlotManager.SlotItemData data = cameraInfo.createSlot(text, catIndex, index);
        selectItem(data);
    }

    /**
     * Showing the filter slot hides the navigation, the geo button and the locked-item info, and
     * switches the display to item mode.
     */
    private void showFilterSlot() {
        if (filterSlot == null || filterSlot.isVisible()) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(filterSlot).commitAllowingStateLoss();
        filterSlot.prepareShow();
        ((MainActivity)activity).setNavigationVisible(false);

        updateToDisplayItem(true);

        if (controlFragment != null) {
            controlFragment.setLockedItemInfoVisible(false, 0);
            controlFragment.setGeoButtonVisibleNoAnim(false);
            controlFragment.setLockedItemInfoVisible(false, 0);
        }
    }

    /**
     * Only acts while the filter slot is visible. It restores the navigation and the main
     * controls.
     */
    public void hideFilterSlot() {
        if (filterSlot == null || !filterSlot.isVisible()) {
            return;
        }

        filterSlot.prepareHide();
        ((MainActivity)activity).setNavigationVisible(true);
        restoreMainControls();
        controlFragment.showFloatingView();
    }

    /**
     * Moves one filter left or right without wrapping. Entries whose locale is not "normal" are
     * skipped in the swipe direction via findIndex. The chosen filter gets its stored strength
     * pushed to both the slot and the GL view.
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

        // Swiping past either end is ignored, so a swipe at the first or last entry does nothing.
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
                // Example: current index 2, swiping next, entry 3 not "normal". findIndex then
                // searches onward from 3. A negative result means no selectable filter remains.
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
     * The confirm dialog is shown when ads are enabled and the item is selected, but the download
     * still starts in every case.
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
        glView.setStrength(strength);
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
     * Returns false when the slot is missing or its current index is 0.
     */
    public boolean hasFilterItems() {
        if (filterSlot == null) {
            return false;
        }

        return filterSlot.getCurrentIndex() != 0;
    }

    public boolean hasStickerItems() {
        if (cameraInfo == null) {
            return false;
        }

        return cameraInfo.getSlotCount() > 0;
    }

    /**
     * Looks up the four child slot fragments and hides them all in one transaction. That
     * transaction allows state loss.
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
     * A link in the launch intent ("KeyLink") takes precedence over everything else. Notices and
     * the Play services prompt are checked only while the background task has not finished and the
     * network is available.
     */
    public void checkLaunchState() {
        Intent intent = null;
        if (activity != null) {
            intent = activity.getIntent();
        }

        // A null backgroundTask leaves taskFinished false, so notices can still be shown.
        boolean taskFinished = false;
        if (backgroundTask != null && !backgroundTask.isRunning()) {
            taskFinished = true;
        }

        if (isAttached()) {
            if (intent != null && intent.hasExtra("KeyLink")) {
                openLink(intent);
            } else {
                if (!taskFinished && NetworkUtils.isNetworkAvailable(activity)) {
                    VersionInfo info = getUpdateInfo();

                    // An update notice, when due, replaces the general notice. At most one of them
                    // is shown.
                    if (info != null && contentsLoader.shouldShowUpdateNotice(info)) {
                        showUpdateNotice(info);
                    } else {
                        Notice notice = getNoticeInfo();
                        if (notice != null && contentsLoader.shouldShowNotice(notice)) {
                            showNotice(notice);
                        }
                    }

                    // isAttached is checked again because the notice dialogs are shown first.
                    if (isAttached() && !DeviceUtils.isPlayServicesAvailable(activity)) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
                                startActivity(intent);
                            }
                        };
                        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                        dialog.setOnConfirm(runnable);
                        dialog.setContent(getString(R.string.update_googleplayservice_title), getString(R.string.update_googleplayservice), 0);
                        dialog.setCancelable(true);
                        dialog.show(getFragmentManager(), "updateDialog");
                    }
                }
            }
        }
    }

    /**
     * Each button is null-checked because they are only assigned in layoutTopButtons. Clickable
     * and enabled are both set.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (flashButton != null) {
            flashButton.setClickable(enabled);
            flashButton.setEnabled(enabled);
        }

        if (shutterButton != null) {
            shutterButton.setClickable(enabled);
            shutterButton.setEnabled(enabled);
        }
        if (captureButton != null) {
            captureButton.setClickable(enabled);
            captureButton.setEnabled(enabled);
        }

        if (galleryButton != null) {
            galleryButton.setEnabled(enabled);
            galleryButton.setClickable(enabled);
        }

        if (controlFragment != null) {
            controlFragment.setEnableButtons(enabled);
        }
    }

    public void refreshRatioAnimation() {
        if (aspectRatio != CameraController.FULL_RATIO && isBeautyVisible()) {
            resetRecordingUi();
        }
    }

    /**
     * Sets the ratio, refreshes the preview and persists the choice. FULL uses FULL_RATIO and 3:4
     * uses 0.75 (3/4). Only FULL passes the ratio to the beauty slot, and only while it is hidden.
     */
    public void setCameraRatio(CameraRatioType ratioType) {

        if (ratioType == CameraRatioType.RATIO_FULL) {
            aspectRatio = CameraController.FULL_RATIO;
            if (beautySlot != null) {
                if (isBeautyVisible()) {
                    resetRecordingUi();
                } else {
                    beautySlot.setCameraRatio(ratioType);
                }
            }
            cameraController.setPreviewRatio(CameraController.FULL_RATIO);
        } else if (ratioType == CameraRatioType.RATIO_3_TO_4) {
            aspectRatio = 0.75f;
            if (isBeautyVisible()) {
                resetRecordingUi();
            }
            cameraController.setPreviewRatio(0.75f);
        } else {
            // For 1:1 the controller's preview ratio is not changed. Only the GL view's preview
            // rect is updated.
            aspectRatio = 1.0f;
            glView.setPreviewRect(getPreviewRect(), aspectRatio);
        }

        // The animation starts before the preference is written.
        animateRatioView(ratioType, true);
        final AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.setCameraRatio(ratioType);
    }

    /**
     * Moves the top panel and bottom bar into place for the ratio, either at once or with a 200 ms
     * slide.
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

        // The to-Y values are RELATIVE_TO_SELF, meaning fractions of each view's own height. FULL
        // moves the top up by its full height (-1) and the bottom down by its full height (1).
        float bottomToY, topToY;
        if (ratio == CameraRatioType.RATIO_FULL) {
            topBarY = -barHeight;
            bottomBarY = ScreenInfo.height;
            topToY = -1;
            bottomToY = 1;
        } else if (ratio == CameraRatioType.RATIO_3_TO_4) {
            topBarY = -barHeight;
            bottomBarY = countdownSeconds;
            // Example: height 1920, countdownSeconds 1440, bottomRatioHeight 480 gives -1, so the
            // bar moves up its own height. A zero bottomRatioHeight gives an infinite float
            // offset, not an exception.
            bottomToY = -((float) (ScreenInfo.height - countdownSeconds) / (float) bottomRatioHeight);
            topToY = 0;
        } else {
            topBarY = 0;
            bottomBarY = ScreenInfo.height - bottomRatioHeight;
            // Example: barHeight 150, bottomRatioHeight 300 gives -0.5, so the bar moves up half
            // its height.
            bottomToY = -((float) barHeight / bottomRatioHeight);
            topToY = 1;
        }

        SLLog.d(TAG, "animateRatioView toY:" + bottomToY);

        // Without animation, the final Y is applied on the view's message queue. This is also the
        // only path that passes the ratio to the activity.
        if (!animate) {
            bottomBar.post(new Runnable() {
                @Override
                public void run() {
                    controlPanel.setY(topBarY);
                    controlPanel.clearAnimation();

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

        TranslateAnimation bottomAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, bottomToY);
        bottomAnimation.setDuration(200);
        // fillAfter holds the moved pose until onAnimationEnd sets the real Y. clearAnimation is
        // required there, or the held offset would be added on top of the new Y.
        bottomAnimation.setFillAfter(true);
        bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Unused.
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The final position comes from the bottomBarY field as it is when the animation
                // ends.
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
                controlPanel.setY(topBarY);
                controlPanel.clearAnimation();

                // The activity refreshes only when the top animation ends. The bottom animation's
                // end does not trigger it.
                if (activity != null) {
                    ((MainActivity)activity).refreshRatio();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Unused.
            }
        });

        controlPanel.startAnimation(topAnimation);
        bottomBar.startAnimation(bottomAnimation);
    }

    public void onClickShootingButtons(View button) {
        switch (button.getId()) {

            case R.id.timer_btn:
                setTimerIcon(true);
                break;

            case R.id.camera_id_btn:
                Animation animation = AnimationUtils2.createAnimation(context, 5, null);
                button.startAnimation(animation);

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
     * Picks the timer icon, using the gray set in 1:1. A touch also advances the timer. The icon
     * array is indexed by timerIndex, so it needs at least as many entries as timer_array.
     */
    public void setTimerIcon(boolean isTouch) {
        TypedArray ar = null;
        CameraRatioType ratio = ((MainActivity)activity).cameraRatio;
        if (ratio == CameraRatioType.RATIO_1_TO_1) {
            ar = context.getResources().obtainTypedArray(R.array.timer_gray_res_array);
        } else {
            ar = context.getResources().obtainTypedArray(R.array.timer_res_array);
        }
        int[] timerList = context.getResources().getIntArray(R.array.timer_array);
        if (isTouch) {
            // The index wraps. With three timer values it goes 0, 1, 2, 0.
            timerIndex = (timerIndex + 1) % timerList.length;
            int timer = timerList[timerIndex];
            showText(timer + "", 1);
            shutterButton.startAnimation(AnimationUtils2.createAnimation(shutterButton.getContext(), 5, null));

            Analytics.sendEvent("Main", "Main_Timer", timer + "");
        }

        SLLog.d(TAG, "setTimerIcon===" + isTouch);
        SLLog.d(TAG, "setTimerIcon===" + ratio);
        SLLog.d(TAG, "setTimerIcon===" + ar.getResourceId(timerIndex, 0));
        shutterButton.setImageResource(ar.getResourceId(timerIndex, 0));

        // The TypedArray has to be recycled once the icon is read.
        ar.recycle();
    }

    /**
     * The activated state marks 1:1 styling. Only a touch toggles the flash, and the camera
     * follows the selected state.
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
                flashButton.startAnimation(AnimationUtils2.createAnimation(flashButton.getContext(), 5, flashButton));
            } else {
                cameraController.setFlashEnabled(false);
                flashButton.startAnimation(AnimationUtils2.createAnimation(flashButton.getContext(), 5, flashButton));
            }

            Analytics.sendEvent("Main", "Main_Flash",
                    flashButton.isSelected() ? "1" : "0");
        }
    }

    /**
     * The preference is saved before the null check, so it changes even when cameraInfo is
     * missing.
     */
    public void onClickMultiStickerButton(View button) {

        button.setSelected(!button.isSelected());
        final AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.setMultiStickerMode(button.isSelected());

        if (cameraInfo != null) {
            cameraInfo.setMultiSlot(button.isSelected());

            // Turning multi mode off hides the bar and clears every sticker and slot.
            if (!button.isSelected()) {
                controlFragment.setStickerBarVisibility(View.GONE);

                resetItems();
                updateToDisplayItem(false);
                controlFragment.clearStickers();
            } else {
                if (cameraInfo.getSlots().size() == 1) {
                    SlotManager.SlotItemData data = cameraInfo.getSlots().get(0);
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

}
