package com.alraro.lollicam.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.SLActivity;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.storage.WatermarkStorage;

import java.util.List;

/**
 * The start: a pager of three screens, the menu, the camera and the album. It opens on the camera.
 */
public class MainActivity extends SLActivity {

    public static final int SCREEN_MENU = 0;
    public static final int SCREEN_CAMERA = 1;
    public static final int SCREEN_ALBUM = 2;

    private static final int[] SCREEN_IDS = {R.id.screen_menu, R.id.screen_camera, R.id.screen_album};

    private ViewPager pager;

    @Override
    public String getLogTag() {
        return "MainActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        final View[] screens = new View[SCREEN_IDS.length];
        for (int i = 0; i < screens.length; i++) {
            screens[i] = new FrameLayout(this);
            screens[i].setId(SCREEN_IDS[i]);
        }
        pager = (ViewPager) findViewById(R.id.main_pager);
        pager.setOffscreenPageLimit(SCREEN_IDS.length - 1);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return screens.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(screens[position]);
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
    }

    public int getCurrentScreen() {
        return pager.getCurrentItem();
    }

    public void moveToScreen(int screen, boolean smoothScroll) {
        pager.setCurrentItem(screen, smoothScroll);
    }

    // --- Previews (PhotoPreviewFragment, VideoPreviewFragment). The camera screen's MainFragment is
    // not hosted yet: these answer from what the activity has (the camera page, the preferences,
    // the watermark store) and step 9 points them at MainFragment.

    private boolean sharing = false;
    private boolean cameraEnabled = true;
    private SlotManager slotManager;

    /** Height of the camera preview; the camera page's height until MainFragment is hosted. */
    public int getPreviewHeight() {
        return findViewById(R.id.screen_camera).getHeight();
    }

    /** Top of the camera preview on screen; the camera page's top until MainFragment is hosted. */
    public int getPreviewTop() {
        return findViewById(R.id.screen_camera).getTop();
    }

    /** The watermarks the content server sent, with their download status. */
    public List<ContentItem> getContentItems() {
        return WatermarkStorage.getInstance(this).getWatermarks();
    }

    /** The sticker slots in use; none are until MainFragment is hosted. */
    public SlotManager getSlotManager() {
        if (slotManager == null) {
            slotManager = new SlotManager(this);
        }
        return slotManager;
    }

    /** Id of the filter last applied, or null. */
    public String getCurrentFilterId() {
        StickerInfo filter = AppPreferences.getInstance(this).getLastFilter();
        return filter != null ? filter.id : null;
    }

    /** Leaves the preview (removes the fragment tagged "PreviewFragment") for the camera page. */
    public void returnToCamera(boolean fromPhoto) {
        Fragment preview = getSupportFragmentManager().findFragmentByTag("PreviewFragment");
        if (preview != null) {
            getSupportFragmentManager().beginTransaction().remove(preview).commitAllowingStateLoss();
        }
        moveToScreen(SCREEN_CAMERA, false);
    }

    /** After a save (saved false when it failed): the preview closes and the camera comes back. */
    public void closePreview(boolean saved, boolean showAd) {
        returnToCamera(false);
    }

    /** A preview saved its content to path (null when the save failed). */
    public void onMediaSaved(String path) {
        SLLog.d(getLogTag(), "onMediaSaved " + path);
    }

    /** A saved photo stays in the preview to be shared. */
    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
    }

    /** The GL loop of the capture is MainFragment's; with no camera hosted there is none to start. */
    public void prepareVideoPreview() {
        SLLog.d(getLogTag(), "prepareVideoPreview: no camera screen hosted");
    }

    /** The preview's playback speed changed; the GL view that plays it is MainFragment's. */
    public void onSpeedChanged(boolean byUser, String speed) {
        SLLog.d(getLogTag(), "onSpeedChanged " + speed + " " + byUser);
    }

    /** The preview asks to remove the last clip; the clips are MainFragment's. */
    public void onClickRemoveClipButton(View view) {
        SLLog.d(getLogTag(), "onClickRemoveClipButton: no camera screen hosted");
    }

    // ---- camera overlay and doodle editor (CameraFragment, DoodlingTextFragment)
    // The camera screen itself (MainFragment) joins in a later step; until then these answer for
    // a camera that is idle: nothing is recording, capturing or tracking a face.

    /** The camera ratio in use, as stored in the preferences. */
    public CameraRatioType cameraRatio;

    public CameraRatioType getCameraRatio() {
        if (cameraRatio == null) {
            cameraRatio = AppPreferences.getInstance(this).getCameraRatio();
        }
        return cameraRatio;
    }

    public boolean isCameraScreen() {
        return getCurrentScreen() == SCREEN_CAMERA;
    }

    /** Height of the system navigation bar, 0 where the platform has none. */
    public int getNavigationBarHeight() {
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Horizontal offset of the camera preview on screen; the preview fills the width. */
    public float getPreviewOffsetX() {
        return 0f;
    }

    public boolean isFilterSelected() {
        return false;
    }

    public boolean isItemSelected() {
        return false;
    }

    public boolean isProcessing() {
        return false;
    }

    public boolean isFaceDetectionRunning() {
        return false;
    }

    /** Returns whether recording started: there is no recorder on this screen yet. */
    public boolean startRecording(boolean audioOnly, boolean locked) {
        SLLog.d(getLogTag(), "startRecording: no camera screen");
        return false;
    }

    public void stopRecording(boolean now) {
        SLLog.d(getLogTag(), "stopRecording: no camera screen");
    }

    public void finishRecording() {
        SLLog.d(getLogTag(), "finishRecording: no camera screen");
    }

    public void onMaxRecordingReached() {
        SLLog.d(getLogTag(), "onMaxRecordingReached: no camera screen");
    }

    public void takePicture() {
        SLLog.d(getLogTag(), "takePicture: no camera screen");
    }

    public void showResult() {
        SLLog.d(getLogTag(), "showResult: no camera screen");
    }

    public void deselectSticker(int listIndex) {
        SLLog.d(getLogTag(), "deselectSticker " + listIndex + ": no camera screen");
    }

    /** The doodle editor saved a sticker (its folder under FileUtils.getDoodlingDir()). */
    public void addSticker(StickerInfo sticker) {
        SLLog.d(getLogTag(), "addSticker " + sticker.id);
    }

    public void closeDoodling() {
        SLLog.d(getLogTag(), "closeDoodling");
    }
}
