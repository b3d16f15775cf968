/*
 * Runs SavingAsyncTask under Robolectric with native graphics, once for each of its three save
 * types, and checks the file it writes. Each test first puts input files in the temp or video
 * folders. It then sets the save type and output path on the shared LollicamVideoData and calls
 * save. save runs the task on a thread pool, waits for its result and drains the main looper so
 * the callback has run. The written file is then read back: pixels for the image, frame count for
 * the GIF, and the movie header duration for the joined MP4.
 */
package com.alraro.lollicam.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.utils.FileUtils;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** SavingAsyncTask writes a labelled JPEG, an animated GIF or the joined clips, by save type. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavingAsyncTaskTest {

    private Activity activity;
    private final LollicamVideoData data = new LollicamVideoData();
    /**
     * One-element array, so the anonymous callback can store the path it receives; save then
     * compares it with the task's own result.
     */
    private final String[] saved = new String[1];

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Creates the app folders before any test writes inputs into them or the task writes its
        // output.
        FileUtils.ensureDirectories();
    }

    private String save() throws Exception {
        // get blocks until the background work returns the saved path.
        String path = new SavingAsyncTask(activity, new SavingAsyncTask.SaveCallback() {
            @Override
            public void onSaved(String p) {
                saved[0] = p;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data).get();
        // The callback is posted to the main thread, so the looper must be idled before saved[0]
        // is read; otherwise the comparison would see null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, saved[0]);
        return path;
    }

    /**
     * Writes a solid-colour bitmap of the given size at quality 100, so the tests know every input
     * pixel's colour.
     */
    private static void writeImage(int color, int width, int height, String path, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, 100, out);
        }
    }

    @Test
    public void imageGetsTheLabelInItsBottomRightCorner() throws Exception {
        // A 200 by 100 red photo in the temp folder as the picture, and a 40 by 20 blue PNG as the
        // label.
        writeImage(Color.RED, 200, 100, FileUtils.getTempDir() + "/picFile0.jpg", Bitmap.CompressFormat.JPEG);
        String label = FileUtils.getTempDir() + "/label.png";
        writeImage(Color.BLUE, 40, 20, label, Bitmap.CompressFormat.PNG);
        data.setSaveType(LollicamVideoData.SaveType.IMAGE);
        data.setLabel(label);
        data.setThumbnailPath(FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg");

        String path = save();
        assertEquals(data.getThumbnailPath(), path);
        Bitmap result = BitmapFactory.decodeFile(path);
        assertEquals(200, result.getWidth());
        // (190, 90) lies inside the 40 by 20 area at the bottom right of the 200 by 100 image (x
        // 160 to 199, y 80 to 99). (20, 20) is far from it.
        int corner = result.getPixel(190, 90);
        int middle = result.getPixel(20, 20);
        // JPEG compression shifts colours, so each channel is checked against loose bounds rather
        // than exact values.
        assertTrue(Color.blue(corner) > 200 && Color.red(corner) < 60);
        assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 60);
    }

    @Test
    public void gifHoldsEveryCapturedFrame() throws Exception {
        // Three solid frames in different colours, so that each one is a distinct frame.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            writeImage(colors[i], 32, 48, FileUtils.getTempDir() + "/gif_frame_" + i + ".jpg", Bitmap.CompressFormat.JPEG);
        }
        data.setSaveType(LollicamVideoData.SaveType.GIF);
        data.setVideoPath(FileUtils.getGifDir() + "/animated_" + FileUtils.getTimestamp() + ".gif");

        String path = save();
        assertEquals(data.getVideoPath(), path);
        // The desktop ImageIO GIF reader is used. getNumImages(true) scans the whole file, so the
        // count is exact rather than unknown.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            reader.setInput(in);
            assertEquals(3, reader.getNumImages(true));
            assertEquals(32, reader.getWidth(0));
        }
    }

    @Test
    public void videoJoinsTheClipsInOneMp4() throws Exception {
        // Two clips of 5 and 3 frames, encoded at 10 frames per second, so they last 500 ms and
        // 300 ms.
        int[] frames = {5, 3};
        long clipsDuration = 0;
        for (int i = 0; i < frames.length; i++) {
            File clip = new File(FileUtils.getVideoDir(), "encoded_video_" + i + ".mp4");
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(clip, 10);
            Picture picture = Picture.create(64, 64, ColorSpace.RGB);
            for (int f = 0; f < frames[i]; f++) {
                encoder.encodeNativeFrame(picture);
            }
            encoder.finish();
            // Each clip's own header duration is added up, giving the 800 ms checked below.
            clipsDuration += durationMs(clip.getPath());
            // One clip entry is recorded per encoded file.
            data.addClip(0, "");
        }
        data.setSaveType(LollicamVideoData.SaveType.VIDEO);
        // The video is marked flipped. The assertions check only the path and duration.
        data.setFlipped(true);
        data.setVideoPath(FileUtils.getSaveDir() + "/video_" + FileUtils.getTimestamp() + ".mp4");

        String path = save();
        assertNotNull(path);
        assertEquals(800, clipsDuration);
        // The joined file must last exactly as long as the clips together, so no frames are lost
        // or added where they meet.
        assertEquals(clipsDuration, durationMs(path));
    }

    /**
     * Reads the MP4's movie header and converts its duration from timescale units to milliseconds.
     * Multiplying before dividing keeps precision: 5000 units at a timescale of 10000 gives 500.
     */
    private static long durationMs(String path) throws Exception {
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            return header.getDuration() * 1000 / header.getTimescale();
        }
    }
}
