package com.alraro.lollicam.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.FileUtils;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Writes the file the user keeps, by the save type of the session data it is given:
 * <ul>
 * <li>IMAGE: the captured photo (temp/picFile0.jpg) with the watermark label (getLabel(), a PNG)
 * drawn in its bottom-right corner, as a JPEG at getThumbnailPath();</li>
 * <li>GIF: the burst frames (temp/gif_frame_0.jpg, gif_frame_1.jpg, ... as the GL view writes them
 * on capture) as an animated GIF that loops forever, at getVideoPath();</li>
 * <li>GIF_VIDEO and VIDEO: the recorded clips (video/encoded_video_0.mp4 ...) joined in order into
 * one MP4 at getVideoPath(), without their sound tracks when muted (isFlipped()); a still photo's
 * GIF cinema has the one clip the GL view loops (encoded_video_0.mp4). At a playback rate other than
 * 1.0 (getPlaybackRate()) the video plays at that rate, without sound.</li>
 * </ul>
 * The callback hears the written path on the main thread, or null when nothing was written.
 */
public class SavingAsyncTask extends AsyncTask<LollicamVideoData, Void, String> {
    private static final String TAG = "SavingAsyncTask";

    /** The burst is shot at least 200 ms apart (MainFragment.captureGifAndAnimation). */
    private static final long GIF_FRAME_DELAY_MS = 200;

    public interface SaveCallback {
        void onSaved(@Nullable String path);
    }

    private final Activity activity;
    private final SaveCallback callback;

    public SavingAsyncTask(Activity activity, SaveCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(LollicamVideoData... params) {
        LollicamVideoData data = params[0];
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "save " + data.getSaveType());
        }
        String path = null;
        try {
            switch (data.getSaveType()) {
                case IMAGE:
                    path = saveImage(data.getThumbnailPath(), data.getLabel());
                    break;
                case GIF:
                    path = saveGif(data.getVideoPath());
                    break;
                case GIF_VIDEO:
                    // A still's GIF cinema has no recorded clip: the GL view's loop of it is clip 0.
                    path = saveVideo(data.getVideoPath(), Math.max(1, data.getClipCount()), data.isFlipped(),
                            data.getPlaybackRate());
                    break;
                case VIDEO:
                    path = saveVideo(data.getVideoPath(), data.getClipCount(), data.isFlipped(), data.getPlaybackRate());
                    break;
                default:
                    break;
            }
        } catch (IOException | RuntimeException e) {
            SLLog.e(TAG, "save failed " + data.getSaveType(), e);
            return null;
        }
        if (path != null) {
            // Lets the gallery apps see the new file in the save folder.
            MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{path}, null, null);
        }
        return path;
    }

    @Override
    protected void onPostExecute(String path) {
        if (callback != null) {
            callback.onSaved(path);
        }
    }

    private static String saveImage(String outputPath, String labelPath) throws IOException {
        Bitmap photo = BitmapFactory.decodeFile(FileUtils.getTempDir() + "/picFile0.jpg");
        if (photo == null) {
            return null;
        }
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap label = labelPath != null ? BitmapFactory.decodeFile(labelPath) : null;
        if (label != null) {
            new Canvas(result).drawBitmap(label, result.getWidth() - label.getWidth(),
                    result.getHeight() - label.getHeight(), null);
        }
        File file = new File(outputPath);
        FileUtils.makeDirs(file.getParent());
        try (OutputStream out = new FileOutputStream(file)) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return null;
            }
        }
        return outputPath;
    }

    private static String saveGif(String outputPath) throws IOException {
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; new File(FileUtils.getTempDir() + "/gif_frame_" + i + ".jpg").exists(); i++) {
            frames.add(BitmapFactory.decodeFile(FileUtils.getTempDir() + "/gif_frame_" + i + ".jpg"));
        }
        if (frames.isEmpty()) {
            return null;
        }
        int width = frames.get(0).getWidth();
        int height = frames.get(0).getHeight();
        File file = new File(outputPath);
        FileUtils.makeDirs(file.getParent());
        try (OutputStream out = new FileOutputStream(file)) {
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            ImageOptions options = new ImageOptions().setDelay(GIF_FRAME_DELAY_MS, TimeUnit.MILLISECONDS);
            int[] pixels = new int[width * height];
            for (Bitmap frame : frames) {
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                encoder.addImage(pixels, width, options);
            }
            encoder.finishEncoding();
        }
        return outputPath;
    }

    private static String saveVideo(String outputPath, int clipCount, boolean muted, float rate) throws IOException {
        List<Track> videoTracks = new ArrayList<>();
        List<Track> audioTracks = new ArrayList<>();
        for (int i = 0; i < clipCount; i++) {
            Movie clip = MovieCreator.build(FileUtils.getVideoDir() + "/encoded_video_" + i + ".mp4");
            for (Track track : clip.getTracks()) {
                if ("vide".equals(track.getHandler())) {
                    videoTracks.add(track);
                } else if ("soun".equals(track.getHandler()) && !muted && rate == 1.0F) {
                    audioTracks.add(track);
                }
            }
        }
        if (videoTracks.isEmpty()) {
            return null;
        }
        Movie movie = new Movie();
        Track video = new AppendTrack(videoTracks.toArray(new Track[0]));
        // The same sample durations counted in a timescale scaled by the rate play at that rate.
        video.getTrackMetaData().setTimescale(Math.round(video.getTrackMetaData().getTimescale() * (double) rate));
        movie.addTrack(video);
        if (!audioTracks.isEmpty()) {
            movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
        }
        DefaultMp4Builder builder = new DefaultMp4Builder();
        // Its default fragmenter drops every sample of a track of a second or less (a GIF loop, a short clip).
        builder.setFragmenter(new DefaultFragmenterImpl(2));
        Container container = builder.build(movie);
        File file = new File(outputPath);
        FileUtils.makeDirs(file.getParent());
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        } finally {
            for (Track track : videoTracks) {
                track.close();
            }
            for (Track track : audioTracks) {
                track.close();
            }
        }
        return outputPath;
    }
}
