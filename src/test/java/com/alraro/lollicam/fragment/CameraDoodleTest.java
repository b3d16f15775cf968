/*
 * Hosts the camera and doodle fragments in a real MainActivity under Robolectric. startWith
 * installs cameras, builds the activity, commits the fragment synchronously and idles the looper,
 * so views exist before any check. The overlay tests read views and state straight from
 * CameraFragment. The doodle test draws one stroke, types text and presses OK, then polls the file
 * system for the sticker folder written off the main thread.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.DoodlingDrawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The camera overlay shows its buttons; the doodle editor saves a drawn and typed sticker. */
@RunWith(RobolectricTestRunner.class)
public class CameraDoodleTest {

    private MainActivity startWith(Fragment fragment) {
        Device.installCameras();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view is ready when this method returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void cameraOverlayShowsShutterAndSlots() {
        MainActivity activity = startWith(new CameraFragment());

        for (int id : new int[]{R.id.shutter_btn, R.id.btn_texting, R.id.btn_filter_slot, R.id.btn_beauty_slot,
                R.id.btn_item_slot, R.id.album_btn}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            // isShown needs the view and every ancestor to be visible and attached, so this checks
            // the whole overlay, not just each button's own flag.
            assertTrue(view.isShown());
        }
    }

    @Test
    public void overlayTakesMoreStickersThanSlotsAndNoFloatingButton() {
        CameraFragment fragment = new CameraFragment();
        startWith(fragment);
        String[] stickers = {"/s0.png", "/s1.png", "/s2.png", "/s3.png", "/s4.png"};
        fragment.setStickers(stickers);
        // The newest sticker sits in slot 0; the three slots then show s3, s2 and s1 of the four.
        fragment.deselectSticker(4, stickers);
        // With four stickers the third slot view is filled and turns VISIBLE; clearing then makes
        // it INVISIBLE, which keeps its space in the layout.
        View lastSlot = fragment.getView().findViewById(R.id.multi_sticker2_view);
        assertEquals(View.VISIBLE, lastSlot.getVisibility());
        fragment.clearStickers();
        assertEquals(View.INVISIBLE, lastSlot.getVisibility());
        // A null path must leave the floating view hidden.
        fragment.showFloating(null);
        assertFalse(fragment.isFloatingShowing());
    }

    @Test
    public void doodleStrokeAndTextSaveAStickerFolder() throws Exception {
        DoodlingTextFragment fragment = new DoodlingTextFragment();
        startWith(fragment);
        View root = fragment.getView();

        DoodlingDrawView drawView = (DoodlingDrawView) root.findViewById(R.id.draw_view);
        long t = SystemClock.uptimeMillis();
        // Down, move and up with rising event times make one complete gesture, which must add
        // exactly one stroke.
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 140, 0));
        assertEquals(1, drawView.getBrushStroke().size());

        ((EditText) root.findViewById(R.id.text_edit)).setText("Hi");
        ((ImageButton) root.findViewById(R.id.ok_btn)).performClick();

        // The sticker is written on the background thread; the manifest comes last.
        File dir = new File(FileUtils.getDoodlingDir());
        // Polls up to 100 times 50 ms, about 5 s, and stops early once the manifest has content.
        for (int i = 0; i < 100 && !hasManifest(dir); i++) {
            Thread.sleep(50);
        }
        // Idles afterwards so any completion work the writer posts back to the main thread runs.
        shadowOf(Looper.getMainLooper()).idle();
        File[] stickers = dir.listFiles();
        assertEquals(1, stickers.length);
        // The folder name has a three-character prefix; the rest is the sticker id used in the
        // icon and frame file names.
        String id = stickers[0].getName().substring(3);
        assertTrue(new File(stickers[0], "manifest.json").length() > 0);
        assertTrue(new File(stickers[0], id + "_ICO.png").length() > 0);
        assertTrue(new File(stickers[0], "SD_" + id + "/000000.png").length() > 0);
    }

    private static boolean hasManifest(File dir) {
        File[] stickers = dir.listFiles();
        // length() is 0 for a missing file, so this stays false until the manifest exists and has
        // content.
        return stickers != null && stickers.length > 0 && new File(stickers[0], "manifest.json").length() > 0;
    }
}
