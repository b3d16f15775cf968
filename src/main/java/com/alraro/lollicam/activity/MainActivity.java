package com.alraro.lollicam.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.SLActivity;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;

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
