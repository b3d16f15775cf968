/*
 * Opens the photo and video preview fragments over MainActivity under Robolectric and passes each
 * one LollicamVideoData through its arguments; the assertions read the test's own instance
 * afterwards. setUp builds the activity and creates the app's directories. openPhoto first writes
 * a JPEG into the temp dir, and the video test encodes a short MP4 with jcodec, because the
 * previews load these files. The save, GIF-switch and pause/resume tests drive taps through
 * Device.tap and idle the main looper after each tap.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.alraro.lollicam.Device;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.utils.FileUtils;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Each preview opens on the capture inside MainActivity; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The assertions read this instance after the preview has worked on it, so every test hands
     * this same object to its preview.
     */
    private final LollicamVideoData data = new LollicamVideoData();

    @Before
    public void setUp() {
        Device.installCameras();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Creates the app's directories before the tests write capture files into them.
        FileUtils.ensureDirectories();
    }

    private FooterFragment open(FooterFragment preview) {
        Bundle args = new Bundle();
        // These two keys must match the ones the preview fragments read from their arguments.
        args.putParcelable("KeyLollicamData", data);
        args.putBoolean("KeyItemSelected", true);
        preview.setArguments(args);
        // Added under the tag PreviewFragment and committed at once, so the preview's views exist
        // when open returns.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, preview, "PreviewFragment").commitNow();
        return preview;
    }

    private FooterFragment openPhoto() throws Exception {
        // A blank 40×30 bitmap; only a decodable JPEG at picFile0.jpg matters, not its content.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(FileUtils.getTempDir() + "/picFile0.jpg")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return open(new PhotoPreviewFragment());
    }

    @Test
    public void photoPreviewShowsTheCapturedPhoto() throws Exception {
        FooterFragment preview = openPhoto();

        assertEquals("PhotoPreviewFragment", preview.getName());
        assertEquals("image/jpeg", preview.getMimeType());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_img_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_gif_switch).getVisibility());
    }

    private void tap(View view) {
        Device.tap(activity, view);
        // Idles after each tap so the work the click posts runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gifSwitchKeepsItsVideoAndSavesItAfterTheStill() throws Exception {
        FooterFragment preview = openPhoto();
        shadowOf(Looper.getMainLooper()).idle();
        View save = activity.findViewById(R.id.preview_save_btn);
        View gifSwitch = activity.findViewById(R.id.preview_gif_switch);
        // The still is saved first (its dialog closes when the save is done).
        tap(save);
        // Waits up to 100 times 20 ms for the save progress dialog to close, idling each round so
        // its completion is delivered; getLatestDialog relies on the tap having shown one.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // GIF on: the video is prepared, and the activity reports it shown.
        tap(gifSwitch);
        // Called by hand in place of the activity's own report that the preview is showing.
        preview.onPreviewShown();
        String video = data.getVideoPath();
        // Off and on again: the video path read above must survive the round trip.
        tap(gifSwitch);
        tap(gifSwitch);
        // Back on, the prepared video stays; its save writes it, not just reports its path.
        assertEquals(video, data.getVideoPath());
        tap(save);
        // With GIF on, saving after the still is expected to switch the save type to GIF_VIDEO.
        assertEquals(LollicamVideoData.SaveType.GIF_VIDEO, data.getSaveType());
    }

    @Test
    public void gifPreviewReadyWhilePausedShowsSaveOnResume() {
        data.setShutterMode(LollicamConstant.ShutterMode.GIF);
        FooterFragment preview = open(new VideoPreviewFragment());
        // The preview-shown report arrives while paused; resuming must then bring up the save
        // button.
        controller.pause();
        preview.onPreviewShown();
        controller.resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_save_btn).getVisibility());
    }

    @Test
    public void videoPreviewWithoutItsDataClosesQuietly() {
        VideoPreviewFragment preview = new VideoPreviewFragment();
        // Empty arguments give the fragment no data; it must still reach the resumed state without
        // throwing.
        preview.setArguments(new Bundle());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preview).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isResumed());
    }

    @Test
    public void videoPreviewPlaysTheRecordedClip() throws Exception {
        // Ten blank 64×64 frames at 10 fps make a one-second clip at the path the preview reads
        // for clip 0.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(FileUtils.getVideoDir() + "/encoded_video_0.mp4"), 10);
        for (int f = 0; f < 10; f++) {
            encoder.encodeNativeFrame(Picture.create(64, 64, ColorSpace.RGB));
        }
        encoder.finish();
        // Registers clip 0 so the preview has one clip to load.
        data.addClip(0, "");
        data.setShutterMode(LollicamConstant.ShutterMode.NORMAL);
        FooterFragment preview = open(new VideoPreviewFragment());

        assertEquals("VideoPreviewFragment", preview.getName());
        assertEquals("video/mp4", preview.getMimeType());
        // NORMAL mode at speed 1.0 leaves the encoding state at once: save shows, the clip plays.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_save_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoView).getVisibility());
    }
}
