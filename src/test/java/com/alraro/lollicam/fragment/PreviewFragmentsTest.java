package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Bundle;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Each preview opens on the capture inside MainActivity; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentsTest {

    private MainActivity activity;
    private final LollicamVideoData data = new LollicamVideoData();

    @Before
    public void setUp() {
        Device.installCameras();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FileUtils.ensureDirectories();
    }

    private FooterFragment open(FooterFragment preview) {
        Bundle args = new Bundle();
        args.putParcelable("KeyLollicamData", data);
        args.putBoolean("KeyItemSelected", true);
        preview.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, preview, "PreviewFragment").commitNow();
        return preview;
    }

    @Test
    public void photoPreviewShowsTheCapturedPhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(FileUtils.getTempDir() + "/picFile0.jpg")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FooterFragment preview = open(new PhotoPreviewFragment());

        assertEquals("PhotoPreviewFragment", preview.getName());
        assertEquals("image/jpeg", preview.getMimeType());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_img_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_gif_switch).getVisibility());
    }

    @Test
    public void videoPreviewPlaysTheRecordedClip() throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(FileUtils.getVideoDir() + "/encoded_video_0.mp4"), 10);
        for (int f = 0; f < 10; f++) {
            encoder.encodeNativeFrame(Picture.create(64, 64, ColorSpace.RGB));
        }
        encoder.finish();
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
