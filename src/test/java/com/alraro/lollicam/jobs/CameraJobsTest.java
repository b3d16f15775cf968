package com.alraro.lollicam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.fragment.FooterFragment;
import com.alraro.lollicam.fragment.VideoPreviewFragment;
import com.alraro.lollicam.view.CircleProgressBar;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.fragment.MainFragment;
import com.alraro.lollicam.fragment.PhotoPreviewFragment;
import com.alraro.lollicam.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** The camera screen's capture jobs, run from the real views of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    private MainActivity activity;

    private MainActivity start() {
        System.setProperty("lollicam.debug", "true"); org.robolectric.shadows.ShadowLog.stream = System.out;
        Device.installCameras();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Presses the view for ms (a tap when short, a long press when long). */
    private void press(int id, long ms) {
        View v = activity.findViewById(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(300);
    }

    private Fragment preview() {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        return main.getChildFragmentManager().findFragmentByTag("PreviewFragment");
    }

    private static File waitFor(String dir, String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle(50);
            File[] files = new File(dir).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(prefix) && f.length() > 0) {
                        return f;
                    }
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private MainFragment main() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(600);
    }

    @Test
    public void photo() throws Exception {
        start();
        press(R.id.shutter_btn, 50);
        assertTrue(preview() instanceof PhotoPreviewFragment);
        click(R.id.preview_save_btn);
        File photo = waitFor(FileUtils.getSaveDir(), "photo_");
        assertNotNull(photo);
        click(R.id.preview_share_etc);
        assertNotNull(main().getChildFragmentManager().findFragmentByTag("shareDialog"));
        activity.onBackPressed();
        idle(500);
        activity.onBackPressed();
        idle(500);
        assertNull(preview());
    }

    @Test
    public void timer() throws Exception {
        start();
        click(R.id.timer_btn);
        press(R.id.shutter_btn, 50);
        TextView digits = (TextView) activity.findViewById(R.id.anim_text);
        assertEquals("3", digits.getText().toString());
        press(R.id.shutter_btn, 50);
        idle(4000);
        assertNull(preview());
        press(R.id.shutter_btn, 50);
        idle(4000);
        assertTrue(preview() instanceof PhotoPreviewFragment);
    }

    @Test
    public void gif() throws Exception {
        start();
        click(R.id.shutter_change_btn);
        press(R.id.shutter_btn, 50);
        idle(3000);
        assertTrue(preview() instanceof VideoPreviewFragment);
        assertEquals("image/gif", ((FooterFragment) preview()).getMimeType());
        click(R.id.preview_save_btn);
        File gif = waitFor(FileUtils.getGifDir(), "animated_");
        assertNotNull(gif);
    }

    @Test
    public void video() throws Exception {
        start();
        for (int i = 0; i < 2; i++) {
            press(R.id.shutter_btn, 1500);
            idle(1000); // a clip lasts at least a second of real time
        }
        CircleProgressBar ring = (CircleProgressBar) activity.findViewById(R.id.progressShutter);
        assertEquals(2, ring.getProgresses().size());
        press(R.id.shutter_btn, 13000);
        assertTrue(preview() instanceof VideoPreviewFragment);
        View view = preview().getView();
        view.findViewById(R.id.preview_delete_btn).performClick();
        view.findViewById(R.id.preview_delete_btn).performClick();
        view.findViewById(R.id.mute_btn).performClick();
        view.findViewById(R.id.progress2).performClick();
        idle(1000);
        view.findViewById(R.id.preview_share_etc).performClick();
        File video = waitFor(FileUtils.getSaveDir(), "video_");
        assertNotNull(video);
        System.err.println("V " + new File(FileUtils.getVideoDir()).list().length+" "+java.util.Arrays.toString(new File(FileUtils.getVideoDir()).list()));
    }

    @Test
    public void cameraControls() throws Exception {
        start();
        Object controller = ReflectionHelpers.getField(main(), "cameraController");
        Camera camera = ReflectionHelpers.getField(controller, "camera");
        click(R.id.flash_btn);
        assertEquals("torch", camera.getParameters().getFlashMode());
        click(R.id.ratio_btn);
        assertEquals(CameraRatioType.RATIO_3_TO_4, activity.getCameraRatio());
        click(R.id.ratio_btn);
        assertEquals(CameraRatioType.RATIO_1_TO_1, activity.getCameraRatio());
        click(R.id.ratio_btn);
        camera = ReflectionHelpers.getField(controller, "camera");
        System.err.println("C " + camera.getParameters().getPreviewSize().width+" "+camera.getParameters().getPreviewSize().height);
        View gl = activity.findViewById(R.id.gl_view);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = 100; pc[0].y = 500; pc[1].x = 200; pc[1].y = 500;
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        pc[1].x = 400;
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(1, camera.getParameters().getZoom());
        System.err.println("C " + camera.getParameters().getZoom());
    }

    @Test
    public void captureForAnotherApp() throws Exception {
        Device.installCameras();
        File out = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "out.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(500);
        press(R.id.shutter_btn, 50);
        idle(1000);
        assertTrue(out.length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
