package com.alraro.lollicam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.ContentServer;
import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.fragment.FooterFragment;
import com.alraro.lollicam.fragment.MainFragment;
import com.alraro.lollicam.fragment.PhotoPreviewFragment;
import com.alraro.lollicam.fragment.VideoPreviewFragment;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.DoodlingDrawView;
import com.alraro.lollicam.view.GlView;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.mdat.MediaDataBox;
import com.googlecode.mp4parser.util.Path;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.LongStream;

/** The camera screen's capture jobs, run from the real views of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    private MainActivity activity;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private MainActivity start() {
        return host().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger on the middle of the view where it is drawn, held ms (a tap when short, a long press when long). */
    private void press(int id, long ms) {
        View v = activity.findViewById(id);
        assertTrue(v.isShown());
        touch(v, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        if (ms > 0) {
            idle(ms);
        }
        touch(v, ms, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        idle(300);
    }

    /** Lets the app and its background work run until condition holds (30 s at most). */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
    }

    private Fragment preview() {
        return main().getChildFragmentManager().findFragmentByTag("PreviewFragment");
    }

    /** The file in dir named prefix... once written (its length holds), or null. */
    private static File waitFor(String dir, String prefix) throws InterruptedException {
        long length = 0;
        for (int i = 0; i < 200; i++) {
            idle(50);
            Thread.sleep(50);
            File[] files = new File(dir).listFiles();
            for (File f : files != null ? files : new File[0]) {
                if (f.getName().startsWith(prefix) && f.length() > 0) {
                    if (f.length() == length) {
                        idle(50);
                        return f;
                    }
                    length = f.length();
                }
            }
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

    /** Sends a touch through the activity where view is drawn, pointers at x[0], x[1]... on its line y (the last value), dt ms on. */
    private void touch(View view, long dt, int action, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int n = xy.length - 1;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = at[0] + xy[i];
            pc[i].y = at[1] + xy[n];
        }
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t - dt, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        if (dt > 0) {
            idle(20);
        }
    }

    @Test
    public void photo() throws Exception {
        server = ContentServer.start(); // the catalogue holds the History category the user's stickers go to
        start();
        press(R.id.shutter_btn, 0);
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
        // auto-save is on: with the user's own (doodle) sticker applied the photo is saved at once
        assertTrue(photo.delete());
        click(R.id.btn_texting);
        press(R.id.tutorial_doodlingtext, 0); // the first run's hint: a tap puts it away
        DoodlingDrawView draw = (DoodlingDrawView) activity.findViewById(R.id.draw_view);
        touch(draw, 0, MotionEvent.ACTION_DOWN, 40, 100); // below the editor's top buttons
        touch(draw, 20, MotionEvent.ACTION_UP, 160, 200);
        click(R.id.ok_btn);
        waitUntil(() -> !((GlView) activity.findViewById(R.id.gl_view)).getItems().isEmpty());
        press(R.id.shutter_btn, 0);
        assertNotNull(waitFor(FileUtils.getSaveDir(), "photo_"));
        assertNull(preview());
    }

    @Test
    public void timer() throws Exception {
        start();
        click(R.id.timer_btn);
        press(R.id.shutter_btn, 0);
        TextView digits = (TextView) activity.findViewById(R.id.anim_text);
        assertEquals("3", digits.getText().toString());
        press(R.id.shutter_btn, 0);
        idle(4000);
        assertNull(preview());
        press(R.id.shutter_btn, 0);
        idle(4000);
        assertTrue(preview() instanceof PhotoPreviewFragment);
    }

    @Test
    public void gif() throws Exception {
        start();
        click(R.id.ratio_btn); // 3:4 takes the small preview size: smaller frames encode faster
        click(R.id.shutter_change_btn);
        View mark = activity.findViewById(R.id.shutter_icon_yellow), shutter = activity.findViewById(R.id.shutter_btn);
        assertTrue(mark.isShown()); // the GIF mark keeps off the shutter's word, in its middle third
        assertTrue(mark.getBottom() <= shutter.getTop() + shutter.getHeight() / 3);
        press(R.id.shutter_btn, 0);
        idle(1600); // six frames, 200 ms apart
        assertEquals("image/gif", ((FooterFragment) preview()).getMimeType());
        View save = activity.findViewById(R.id.preview_save_btn);
        waitUntil(() -> save.isShown() && save.getWidth() > 0); // the preview leaves "encoding" by itself
        assertTrue(save.isShown() && save.getWidth() > 0);
        press(R.id.preview_save_btn, 0);
        for (int i = 0; i < 1200 && preview() != null; i++) {
            Thread.sleep(50); // the preview closes once the GIF is written
            idle(50);
        }
        byte[] gif = Files.readAllBytes(waitFor(FileUtils.getGifDir(), "animated_").toPath());
        assertTrue(new String(gif, "ISO-8859-1").contains("NETSCAPE2.0"));
        int frames = 0;
        for (int i = 0; i + 2 < gif.length; i++) {
            frames += gif[i] == 0x21 && gif[i + 1] == (byte) 0xF9 && gif[i + 2] == 4 ? 1 : 0;
        }
        assertEquals(6, frames);
        // a photo's GIF switch loops it into a clip that saves as an MP4
        click(R.id.shutter_change_btn);
        press(R.id.shutter_btn, 0);
        click(R.id.preview_gif_switch);
        waitUntil(() -> "video/mp4".equals(((FooterFragment) preview()).getMimeType())); // the GL view writes the loop
        click(R.id.preview_save_btn);
        assertEquals(1000, mp4Ms(waitFor(FileUtils.getSaveDir(), "video_"))); // the one-second loop, all its frames
        assertNull(preview());
    }

    @Test
    public void video() throws Exception {
        start();
        for (int i = 0; i < 3; i++) {
            press(R.id.shutter_btn, 1500);
            idle(1000); // a clip lasts at least a second of real time
        }
        CircleProgressBar ring = (CircleProgressBar) activity.findViewById(R.id.progressShutter);
        assertEquals(3, ring.getProgresses().size());
        click(R.id.circleVideoThumbnail); // finish
        assertTrue(preview() instanceof VideoPreviewFragment);
        View view = preview().getView();
        press(R.id.preview_delete_btn, 0); // arms
        press(R.id.preview_delete_btn, 0); // removes the last clip
        assertEquals(2, ((CircleProgressBar) view.findViewById(R.id.progressShutter)).getProgresses().size());
        view.findViewById(R.id.mute_btn).performClick();
        assertTrue(view.findViewById(R.id.progress2).isShown());
        view.findViewById(R.id.progress2).performClick(); // 1.5x
        idle(1000);
        view.findViewById(R.id.preview_share_etc).performClick();
        File video = waitFor(FileUtils.getSaveDir(), "video_");
        String clips = FileUtils.getVideoDir() + "/encoded_video_";
        long recorded = mp4Ms(new File(clips + "0.mp4")) + mp4Ms(new File(clips + "1.mp4"));
        assertEquals(recorded / 1.5, mp4Ms(video), 5);
    }

    /** The MP4's duration in ms, once seen to hold its frames: its tracks' sample sizes fill its mdat. */
    private static long mp4Ms(File file) throws Exception {
        try (IsoFile mp4 = new IsoFile(file.getPath())) {
            long samples = 0;
            for (SampleSizeBox stsz : Path.<SampleSizeBox>getPaths(mp4, "moov/trak/mdia/minf/stbl/stsz")) {
                samples += LongStream.of(stsz.getSampleSizes()).sum();
            }
            MediaDataBox mdat = mp4.getBoxes(MediaDataBox.class).get(0);
            assertTrue(samples > 0 && mdat.getOffset() + mdat.getSize() <= file.length()); // the file holds the mdat
            assertEquals(mdat.getSize() - 16, samples); // after its 16-byte header
            MovieHeaderBox header = mp4.getMovieBox().getMovieHeaderBox();
            return header.getDuration() * 1000 / header.getTimescale();
        }
    }

    @Test
    public void cameraControls() throws Exception {
        start();
        CameraController controller = ReflectionHelpers.getField(main(), "cameraController");
        Camera camera = ReflectionHelpers.getField(controller, "camera");
        press(R.id.flash_btn, 0);
        assertEquals("torch", camera.getParameters().getFlashMode());
        // each ratio tap shows the ratio now in use on the button
        CameraRatioType[] ratios = {CameraRatioType.RATIO_3_TO_4, CameraRatioType.RATIO_1_TO_1, CameraRatioType.RATIO_FULL};
        int[] words = {R.drawable.camera_ratio_4to3, R.drawable.camera_ratio_1to1, R.drawable.camera_ratio_full};
        for (int i = 0; i < ratios.length; i++) {
            press(R.id.ratio_btn, 0);
            assertEquals(ratios[i], activity.getCameraRatio());
            assertEquals(activity.getDrawable(words[i]).getConstantState(),
                    ((ImageView) activity.findViewById(R.id.ratio_btn)).getDrawable().getConstantState());
        }
        // the preview by finger: a pinch zooms, a tap focuses, a drag up brightens, a double tap switches
        View gl = activity.findViewById(R.id.gl_view);
        touch(gl, 0, MotionEvent.ACTION_DOWN, 100, 200);
        touch(gl, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 200, 200);
        touch(gl, 50, MotionEvent.ACTION_MOVE, 100, 300, 200);
        touch(gl, 60, MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 300, 200);
        touch(gl, 70, MotionEvent.ACTION_UP, 100, 200);
        assertEquals(1, camera.getParameters().getZoom());
        touch(gl, 0, MotionEvent.ACTION_DOWN, 200, 200);
        touch(gl, 50, MotionEvent.ACTION_UP, 200, 200);
        idle(500);
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        assertTrue(activity.findViewById(R.id.shutter_btn).isShown()); // the camera's menu stays
        touch(gl, 0, MotionEvent.ACTION_DOWN, 200, 250);
        touch(gl, 400, MotionEvent.ACTION_MOVE, 200, 150);
        touch(gl, 800, MotionEvent.ACTION_MOVE, 200, 100);
        touch(gl, 1600, MotionEvent.ACTION_UP, 200, 100);
        assertTrue(((GlView) gl).getExposure() > 0);
        for (int i = 0; i < 2; i++) {
            touch(gl, 0, MotionEvent.ACTION_DOWN, 200, 200);
            touch(gl, 30, MotionEvent.ACTION_UP, 200, 200);
            idle(60);
        }
        idle(500);
        assertTrue(controller.isFrontCamera());
        for (int i = 0; i < 2; i++) { // the button switches back, then to the front again: the shutter takes a photo each time
            press(R.id.camera_id_btn, 0);
            idle(300);
            assertEquals(i == 1, controller.isFrontCamera());
            press(R.id.shutter_btn, 0);
            assertTrue(preview() instanceof PhotoPreviewFragment);
            activity.onBackPressed();
            idle(500);
        }
    }

    /** The intent as another app sends it (no component), given the activity the system resolves it to. */
    private static Intent resolved(Intent intent) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        return new Intent(intent).setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    @Test
    public void captureForAnotherApp() throws Exception {
        Device.installCameras();
        File out = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "out.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        activity = Robolectric.buildActivity(MainActivity.class, resolved(intent)).setup().get();
        idle(500);
        press(R.id.shutter_btn, 0);
        idle(1000);
        assertTrue(out.length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoForAnotherAppStopsAtTheLimit() throws Exception {
        Device.installCameras();
        activity = Robolectric.buildActivity(MainActivity.class, resolved(new Intent(MediaStore.ACTION_VIDEO_CAPTURE))).setup().get();
        idle(500);
        press(R.id.shutter_btn, 16000); // the ring's 15 s limit stops the clip and opens the preview
        assertTrue(preview() instanceof VideoPreviewFragment);
        press(R.id.preview_save_btn, 0);
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri video = shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(video.getPath().endsWith(".mp4"));
        File clip = new File(FileUtils.getVideoDir(), "encoded_video_0.mp4");
        assertEquals(mp4Ms(clip), mp4Ms(new File(video.getPath()))); // at 1.0x the clip keeps its full time
        assertTrue(activity.isFinishing());
    }

    // ---- the camera screen across its host's life: away and back, recreated, left mid-save

    @Test
    public void cameraRunsAgainAfterSwipingBack() throws Exception {
        start();
        CameraController camera = ReflectionHelpers.getField(main(), "cameraController");
        activity.moveToScreen(MainActivity.SCREEN_ALBUM, false);
        idle(500);
        assertFalse(camera.isRunning());
        activity.moveToScreen(MainActivity.SCREEN_CAMERA, false);
        idle(500);
        assertTrue(camera.isRunning());
    }

    /** Starts MainActivity as on a new install, keeping its controller to drive its life. */
    private ActivityController<MainActivity> host() {
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null); // settings of a new install
        Device.installCameras();
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        activity = host.get();
        idle(500);
        return host;
    }

    @Test
    public void cameraRunsAfterRecreation() throws Exception {
        activity = host().recreate().get();
        idle(500);
        assertTrue(ReflectionHelpers.<CameraController>getField(main(), "cameraController").isRunning());
        press(R.id.shutter_btn, 0);
        assertTrue(preview() instanceof PhotoPreviewFragment);
    }

    @Test
    public void textEditorClosesWhenItsSaveEndsAfterLeaving() throws Exception {
        ActivityController<MainActivity> host = host();
        click(R.id.btn_texting);
        press(R.id.tutorial_doodlingtext, 0);
        DoodlingDrawView draw = (DoodlingDrawView) activity.findViewById(R.id.draw_view);
        touch(draw, 0, MotionEvent.ACTION_DOWN, 40, 100);
        touch(draw, 20, MotionEvent.ACTION_UP, 160, 200);
        activity.findViewById(R.id.ok_btn).performClick();
        host.pause().stop(); // the user leaves before the sticker is saved
        waitUntil(() -> !main().isDoodlingShowing());
        assertFalse(main().isDoodlingShowing());
    }

    // #37: the display update, the square crop and the clips' audio files
    @Test
    public void displayUpdateOnTheUiThreadAndSquareCrop() throws Exception {
        new MainFragment().updateToDisplayItem(false); // no slot manager before its view exists: nothing to show
        start();
        CountDownLatch busy = new CountDownLatch(1); // the work thread is busy: an update from the UI thread is not held up
        ((Executor) ReflectionHelpers.getField(main(), "workExecutor")).execute(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        StickerInfo filter = new StickerInfo();
        filter.id = "ft-warm";
        main().getSlotManager().setLastInfo(filter);
        main().updateToDisplayItem(true);
        assertEquals("ft-warm", ((GlView) activity.findViewById(R.id.gl_view)).getFilter());
        busy.countDown();
        press(R.id.ratio_btn, 0);
        press(R.id.ratio_btn, 0);
        assertEquals(CameraRatioType.RATIO_1_TO_1, activity.getCameraRatio());
        assertEquals(new RectF(0, 0.125f, 1, 0.875f), main().getCropRect()); // the square in the middle of the 3:4 frame
    }

    @Test
    public void closingTheClipsDeletesTheirAudio() throws Exception {
        start();
        File[] audio = new File[2];
        for (int i = 0; i < audio.length; i++) {
            press(R.id.shutter_btn, 1500);
            idle(1000);
            audio[i] = new File(FileUtils.getTempDir(), "audio_" + i + ".mp3"); // the clip's sound, as the recorder writes it
            audio[i].getParentFile().mkdirs();
            Files.write(audio[i].toPath(), new byte[]{1});
        }
        activity.closePreview(false, false);
        waitUntil(() -> !audio[0].exists() && !audio[1].exists());
        assertFalse(audio[0].exists() || audio[1].exists());
    }

}
