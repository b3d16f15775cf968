package com.alraro.lollicam.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alraro.lollicam.R;
import com.alraro.lollicam.album.AlbumFragment;
import com.alraro.lollicam.base.SLActivity;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.fragment.CameraFragment;
import com.alraro.lollicam.fragment.CompanyDetailFragment;
import com.alraro.lollicam.fragment.MainFragment;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.storage.WatermarkStorage;
import com.alraro.lollicam.tutorial.CameraTutorialManager;
import com.alraro.lollicam.utils.LinkActions;

import java.util.List;
import java.util.Map;

/**
 * The start and the hub of the camera screen's fragments: a pager of three screens, the menu, the
 * camera (MainFragment) and the album, with the camera overlay (CameraFragment) and the top bar
 * above it. It opens on the camera. Touches, back, keys, new intents and activity results go to
 * MainFragment, and most members its fragments call forward to it.
 */
public class MainActivity extends SLActivity implements ViewPager.OnPageChangeListener, LinkActions.CategoryOpener {

    public static final int SCREEN_MENU = 0;
    public static final int SCREEN_CAMERA = 1;
    public static final int SCREEN_ALBUM = 2;

    public static final int MODE_TUTORIAL = 1;

    private static final int[] SCREEN_IDS = {R.id.screen_menu, R.id.screen_camera, R.id.screen_album};

    private SwipePager pager;
    private View topBar;
    private MainFragment mainFragment;
    private CameraFragment cameraFragment;

    /** The camera ratio in use; MainFragment sets it when the preview changes ratio. */
    public CameraRatioType cameraRatio;

    private boolean recording = false;
    private Map landingParams;

    /** A ViewPager whose swiping can be turned off while a panel or a recording needs the touches. */
    public static class SwipePager extends ViewPager {

        private boolean swipeEnabled = true;

        public SwipePager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return swipeEnabled && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return swipeEnabled && super.onTouchEvent(ev);
        }
    }

    @Override
    public String getLogTag() {
        return "MainActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        cameraRatio = AppPreferences.getInstance(this).getCameraRatio();
        topBar = findViewById(R.id.top_bar);
        // Shown once, over the whole screen; its flag in AppPreferences keeps it away afterwards.
        new CameraTutorialManager(this, findViewById(android.R.id.content)).show();

        // The pages are the pager's children from the start, so the fragments find their
        // containers at once; the adapter only hands them out.
        pager = findViewById(R.id.main_pager);
        final View[] screens = new View[SCREEN_IDS.length];
        for (int i = 0; i < screens.length; i++) {
            screens[i] = new FrameLayout(this);
            screens[i].setId(SCREEN_IDS[i]);
            pager.addView(screens[i]);
        }
        pager.setOffscreenPageLimit(SCREEN_IDS.length - 1);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return screens.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (screens[position].getParent() == null) {
                    container.addView(screens[position]);
                }
                return screens[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setCurrentItem(SCREEN_CAMERA, false);
        // Listened to once the first layout is done: the overlay places its buttons from their
        // laid-out positions.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.addOnPageChangeListener(MainActivity.this);
            }
        });

        if (savedInstanceState == null) {
            cameraFragment = new CameraFragment();
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.camera_overlay, cameraFragment, CameraFragment.TAG)
                    .add(R.id.screen_camera, mainFragment, "MainFragment")
                    .add(R.id.screen_menu, new CompanyDetailFragment())
                    .add(R.id.screen_album, new AlbumFragment(), AlbumFragment.TAG)
                    .commitNow();
        } else {
            cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("MainFragment");
        }
    }

    public int getCurrentScreen() {
        return pager.getCurrentItem();
    }

    public void moveToScreen(int screen, boolean smoothScroll) {
        pager.setCurrentItem(screen, smoothScroll);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (cameraFragment != null) {
            cameraFragment.setButtonScroll(0, position, positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        topBar.setVisibility(position == SCREEN_CAMERA ? View.VISIBLE : View.GONE);
        if (cameraFragment != null) {
            cameraFragment.onMenuModeChanged(position);
        }
        mainFragment.setUserVisibleHint(position == SCREEN_CAMERA);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // ---- what the activity forwards to the camera screen

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mainFragment != null && isCameraScreen()) {
            mainFragment.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (!isCameraScreen()) {
            // The album page first leaves its feed or select mode.
            if (getCurrentScreen() == SCREEN_ALBUM && ((AlbumFragment) getSupportFragmentManager().findFragmentByTag(AlbumFragment.TAG)).handleBack()) {
                return;
            }
            moveToScreen(SCREEN_CAMERA, true);
            return;
        }
        mainFragment.handleBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isCameraScreen() && mainFragment.onKeyDown(keyCode, event)) {
            // Volume keys start tracking so a long press reaches onKeyLongPress.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isCameraScreen() && mainFragment.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return isCameraScreen() && mainFragment.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mainFragment.onNewIntent(intent);
    }

    /** An action://category link (notice, push, floating button) opens the sticker panel on it. */
    @Override
    public void openCategory(String categoryId) {
        mainFragment.showSticker(categoryId, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mainFragment.onActivityResult(requestCode, resultCode, data);
    }

    // ---- the camera screen (MainFragment)

    /** MainFragment's views and camera exist: the top bar's buttons are handed to it. */
    public void onCameraViewCreated() {
        final ImageButton timerButton = findViewById(R.id.timer_btn);
        final ImageButton flashButton = findViewById(R.id.flash_btn);
        final ImageButton refreshButton = findViewById(R.id.refresh_btn);
        final ImageButton cameraIdButton = findViewById(R.id.camera_id_btn);
        final ImageButton ratioButton = findViewById(R.id.ratio_btn);
        mainFragment.layoutTopButtons((RelativeLayout) topBar, timerButton, flashButton, refreshButton,
                cameraIdButton, ratioButton, findViewById(R.id.left_panel), findViewById(R.id.right_panel));
        View.OnClickListener shooting = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.onClickShootingButtons(v);
            }
        };
        timerButton.setOnClickListener(shooting);
        refreshButton.setOnClickListener(shooting);
        cameraIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.onClickShootingButtons(v);
                mainFragment.switchCameraUI(v);
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.onClickFlashButton(v);
            }
        });
        ratioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraRatioType[] ratios = CameraRatioType.values();
                // The bars and the overlay read the new ratio from here while they move.
                cameraRatio = ratios[(cameraRatio.ordinal() + 1) % ratios.length];
                mainFragment.setCameraRatio(cameraRatio);
            }
        });
    }

    public CameraFragment getCameraFragment() {
        return cameraFragment;
    }

    public boolean isCameraScreen() {
        return getCurrentScreen() == SCREEN_CAMERA;
    }

    public void setSwipeEnabled(boolean enabled) {
        pager.swipeEnabled = enabled && !recording;
    }

    /** While recording the pages stay put. */
    public void setRecordingState(boolean recording) {
        this.recording = recording;
        setSwipeEnabled(!recording);
    }

    public void setMode(int mode) {
    }

    /** The top bar and the page swipe go away while a panel covers the camera. */
    public void setNavigationVisible(boolean visible) {
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        setSwipeEnabled(visible);
    }

    public void setCameraUiVisible(boolean visible) {
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.camera_overlay).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The activity's menu is its menu screen: shown, or left for the camera. */
    public void setMenuVisible(boolean visible) {
        if (visible) {
            moveToScreen(SCREEN_MENU, true);
        } else if (getCurrentScreen() == SCREEN_MENU) {
            moveToScreen(SCREEN_CAMERA, true);
        }
    }

    public void onSlotOpened() {
        setSwipeEnabled(false);
    }

    public void setCameraRatio(CameraRatioType ratio) {
        cameraRatio = ratio;
    }

    /** The overlay follows the ratio the preview has taken. */
    public void refreshRatio() {
        cameraFragment.onRatioChanged(cameraRatio);
    }

    public CameraRatioType getCameraRatio() {
        return cameraRatio;
    }

    /** The camera comes back after a panel or a recording: the overlay shows its menu again. */
    public void resetCamera() {
        setSwipeEnabled(true);
        cameraFragment.showMenu();
    }

    /** A clip started: the overlay's ring grows with it (and stops the recording at its limit). */
    public void onRecordStarted() {
        setRecordingState(true);
        cameraFragment.onRecordingReady();
    }

    /** The app shows no splash screen: the camera preview is the first thing drawn. */
    public void hideSplash() {
    }

    /** The preview starts below the top bar. */
    public int getTopMargin() {
        return topBar.getHeight();
    }

    /** Parameters of a landing link that asked for a sticker category, or null. */
    public Map getLandingParams() {
        return landingParams;
    }

    public void applyExtras(Map params) {
        landingParams = params;
    }

    /** Stickers from a landing link are still to be applied. */
    public boolean hasPendingItems() {
        return landingParams != null;
    }

    public int getNavigationBarHeight() {
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public float getPreviewOffsetX() {
        return mainFragment.getPreviewX();
    }

    public int getPreviewHeight() {
        return mainFragment.getPreviewHeight();
    }

    public int getPreviewTop() {
        return (int) findViewById(R.id.gl_view).getY();
    }

    public boolean isFilterSelected() {
        return mainFragment.hasFilterItems();
    }

    public boolean isItemSelected() {
        return mainFragment.hasStickerItems();
    }

    public boolean isProcessing() {
        return mainFragment.isKeyRecording();
    }

    /** The face tracker is a stand-in that finds no face (stubs/), so no detection runs. */
    public boolean isFaceDetectionRunning() {
        return false;
    }

    public boolean startRecording(boolean audioOnly, boolean locked) {
        return mainFragment.startVideoRecording(audioOnly, locked);
    }

    public void stopRecording(boolean now) {
        mainFragment.stopVideoRecording(now);
    }

    public void finishRecording() {
        mainFragment.stopRecordingIfStarted();
    }

    /** The ring is full (15 s): the clip stops and the clips open in the preview, as MSG_TIMER does. */
    public void onMaxRecordingReached() {
        mainFragment.stopRecordingIfStarted();
    }

    public void onClickGeoButton(View view) {
        mainFragment.onClickGeoButton(view);
    }

    public void takePicture() {
        mainFragment.startCountAndCapture();
    }

    public void showResult() {
        mainFragment.mergeClips();
    }

    public void deselectSticker(int listIndex) {
        mainFragment.deselectSticker(listIndex);
    }

    /** The doodle editor saved a sticker (its folder under FileUtils.getDoodlingDir()). */
    public void addSticker(StickerInfo sticker) {
        mainFragment.onDoodlingTextSaved(sticker);
    }

    public void closeDoodling() {
        mainFragment.showMainSlot();
    }

    // ---- previews (PhotoPreviewFragment, VideoPreviewFragment)

    /** The watermarks the content server sent, with their download status. */
    public List<ContentItem> getContentItems() {
        return WatermarkStorage.getInstance(this).getWatermarks();
    }

    public SlotManager getSlotManager() {
        return mainFragment.getSlotManager();
    }

    /** Id of the filter last applied, or null. */
    public String getCurrentFilterId() {
        StickerInfo filter = AppPreferences.getInstance(this).getLastFilter();
        return filter != null ? filter.id : null;
    }

    public void returnToCamera(boolean movePrevious) {
        mainFragment.hidePreview(movePrevious);
    }

    public void closePreview(boolean showLast, boolean showAd) {
        mainFragment.clearAsFirst(showLast, showAd);
    }

    public void onMediaSaved(String path) {
        mainFragment.onContentSaved(path);
    }

    /** The previews report sharing here; the hub needs nothing of it. */
    public void setSharing(boolean sharing) {
    }

    public void setCameraEnabled(boolean enabled) {
        if (enabled) {
            mainFragment.resumeCamera();
        } else {
            mainFragment.pauseCamera();
        }
    }

    public void prepareVideoPreview() {
        mainFragment.startVideoPreview();
    }

    public void onSpeedChanged(boolean zoom, String speed) {
        mainFragment.setZoomSpeed(zoom, speed);
    }

    /** The preview's delete: the first tap marks the last clip, the second removes it. */
    public void onClickRemoveClipButton(View view) {
        mainFragment.onClickCancelButton(view);
    }

    // ---- the overlay's slot buttons (android:onClick in fragment_camera)

    public void onClickDoodlingTextButton(View view) {
        mainFragment.onClickDoodlingTextButton(view);
    }

    public void onClickFilterSlotButton(View view) {
        mainFragment.onClickFilterSlotButton(view);
    }

    public void onClickBeautySlotButton(View view) {
        mainFragment.onClickBeautySlotButton(view);
    }

    public void onClickItemSlotButton(View view) {
        mainFragment.onClickItemSlotButton(view);
    }

    /** The sticker panel's multi-sticker switch (android:onClick in fragment_item_slot). */
    public void onClickMultiStickerButton(View view) {
        mainFragment.onClickMultiStickerButton(view);
    }
}
