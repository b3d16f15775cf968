package com.alraro.lollicam.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.gesture.GestureHandler;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's OpenGL camera view (its renderer, filters and stickers are not rebuilt).
 * A GLSurfaceView without a renderer: it hands the camera a SurfaceTexture, reports the surface
 * and capture/record events to its GlViewListener, keeps the filter, item and effect state it is
 * given, and makes real files from a plain frame (a solid bitmap of the preview size): JPEGs for
 * saveImage, frames for capture (temp/gif_frame_<n>.jpg), and H.264 clips encoded_video_<i>.mp4
 * (jcodec) for startRecording, and for the loop of a still capture, in <cache dir>/video. It takes
 * each touch gesture and hands it to a GestureHandler.
 */
public class GlView extends GLSurfaceView {
    private static final String TAG = "GlView";
    private static final int CLIP_FPS = 10;
    /** The length of the loop the renderer plays of a still capture (the GIF cinema). */
    private static final long LOOP_MS = 1000;
    private static final int FRAME_COLOR = Color.DKGRAY;

    public interface GlViewListener {
        void onSurfaceChanged(SurfaceTexture surfaceTexture);

        void onRecordClosed();

        void onRecordStateChanged(boolean isStartRecording, long currentTimeMillis, boolean isMaxState);

        void onRawPictureTaken();

        void onTriggerEvent(int triggerEvent);

        void onSavedPicture(String path, boolean isLast);

        void setVideoSize(int width, int height);

        void refreshFooter();

        void onStopCapture();

        void onModeChanged(boolean enabled);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GlViewListener listener;
    private GestureHandler gestureHandler;
    private SurfaceTexture cameraTexture;
    private File videoDir;

    private Camera.Size previewSize;

    private boolean captureMode;
    private boolean previewOnly;

    private String filter;
    private int filterStrength = 100;
    private boolean vignette;
    private final List<String> items = new ArrayList<>();
    private float exposure;
    private int frameCount;

    private int clipIndex = -1;
    private long clipStart;
    private long clipDuration;
    private long clipOffset;
    private boolean audioOnly;
    private final int[] clipTimes = new int[2];
    private final Runnable surfaceChanged = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onSurfaceChanged(cameraTexture);
            }
        }
    };
    private final Runnable maxReached = new Runnable() {
        @Override
        public void run() {
            endClip(true);
        }
    };

    public GlView(Context context) {
        super(context);
    }

    public GlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity, int mode) {
        cameraTexture = new SurfaceTexture(0);
        videoDir = new File(FileUtils.getVideoDir());
        videoDir.mkdirs();
    }

    public void setOnTouchGLPreviewListener(GestureHandler.OnGestureActionListener touchListener) {
        gestureHandler = new GestureHandler(getContext());
        gestureHandler.setListener(touchListener);
    }

    public void setOnGLStatusChangedListener(GlViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureHandler == null) {
            return false;
        }
        // The handler needs every event of a gesture, so the surface takes it from its first touch.
        gestureHandler.handleTouchEvent(event);
        return true;
    }

    /** The surface is ready again: the listener hears it (and starts the camera). */
    @Override
    public void onResume() {
        handler.post(surfaceChanged);
    }

    @Override
    public void onPause() {
        if (clipIndex >= 0) {
            endClip(false);
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        frameCount = 0;
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        return cameraTexture;
    }

    public void setCameraParams(int screenWidth, int screenHeight, int cameraId, Camera.Size previewSize, int displayOrientation) {
        this.previewSize = previewSize;
    }

    public void setPreviewRect(RectF rect, float aspectRatio) {
    }

    public void setViewArea(int top, int bottom) {
    }

    public void pausePreview() {
    }

    public void resumePreview() {
    }

    public void restartPreview() {
        captureMode = false;
    }

    /** No renderer runs here, so there is nothing to draw again. */
    public void refreshView() {
    }

    public void resetView() {
    }

    public void reset() {
        clearFilter();
        clearItems();
        exposure = 0;
        frameCount = 0;
        captureMode = false;
    }

    public void setActive(boolean active, boolean showTextureView) {
    }

    public void setCameraAttached(boolean attached) {
    }

    public void setCameraRendering(boolean rendering) {
    }

    public void stopRendering() {
    }

    public void setPreviewActive(boolean active) {
    }

    public boolean isReady() {
        return cameraTexture != null && previewSize != null;
    }

    public boolean isRecordable() {
        return clipIndex < 0;
    }

    public boolean isCaptureMode() {
        return captureMode;
    }

    public boolean isPreviewOnly() {
        return previewOnly;
    }

    public void setFilter(String filterId) {
        filter = filterId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilterStrength(int strength) {
        filterStrength = strength;
    }

    public int getFilterStrength() {
        return filterStrength;
    }

    public void clearFilter() {
        filter = null;
        vignette = false;
    }

    public void setVignette(boolean enabled) {
        vignette = enabled;
    }

    public boolean isVignette() {
        return vignette;
    }

    public void setBlurVignette(boolean enabled) {
    }

    /** Replaces the stickers with this one. */
    public void setItem(String itemId) {
        items.clear();
        items.add(itemId);
    }

    public void addItem(String itemId) {
        items.add(itemId);
    }

    public List<String> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
    }

    public void clearOverlay() {
        frameCount = 0;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    public float getExposure() {
        return exposure;
    }

    /**
     * Takes a frame of the preview and writes it as temp/gif_frame_<n>.jpg (n counts from 0 since
     * the last reset), where SavingAsyncTask reads the GIF frames; the listener hears
     * onRawPictureTaken.
     */
    public void capture(int count) {
        captureMode = true;
        Bitmap frame = plainFrame();
        File file = new File(FileUtils.getTempDir(), "gif_frame_" + frameCount++ + ".jpg");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            SLLog.e(TAG, "capture failed " + file, e);
        }
        if (listener != null) {
            listener.onRawPictureTaken();
        }
    }

    /**
     * Writes a JPEG of the frame to path and reports it as the last picture; the view holds the
     * capture (capture mode) until restartPreview.
     */
    public void saveImage(String path, int count) {
        captureMode = true;
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            plainFrame().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            SLLog.e(TAG, "saveImage failed " + path, e);
            path = null;
        }
        if (listener != null) {
            listener.onSavedPicture(path, true);
        }
    }

    /** Leaves capture mode: the surface shows the camera again, which the listener hears as on resume. */
    public void stopCapture() {
        captureMode = false;
        if (listener != null) {
            listener.onStopCapture();
        }
        handler.post(surfaceChanged);
    }

    public void showCapturePreview(boolean show) {
    }

    /**
     * Starts clip index (encoded_video_<index>.mp4). It ends after duration ms (isMaxState) or
     * when getClipTimes() is read.
     */
    public void startRecording(int index, int orientation, long duration, boolean audioOnly, boolean isFront,
                               boolean previewOnly, boolean finished) {
        this.clipIndex = index;
        this.audioOnly = audioOnly;
        this.previewOnly = previewOnly;
        this.clipDuration = duration;
        if (index == 0) {
            clipOffset = 0;
        }
        clipStart = System.currentTimeMillis();
        if (listener != null) {
            Bitmap frame = plainFrame();
            listener.setVideoSize(frame.getWidth(), frame.getHeight());
            listener.onRecordStateChanged(true, clipStart, false);
        }
        handler.postDelayed(maxReached, duration);
    }

    /** {start, length} in ms of the last clip; reading them ends a running clip. */
    public int[] getClipTimes() {
        if (clipIndex >= 0) {
            endClip(false);
        }
        return clipTimes;
    }

    /** Ends a running clip so the clip files are complete. */
    public void flush() {
        if (clipIndex >= 0) {
            endClip(false);
        }
    }

    private File getClipFile(int index) {
        return new File(videoDir, "encoded_video_" + index + ".mp4");
    }

    /**
     * Plays the clips, or loops a still capture: the frames of that loop are written as clip 0
     * (encoded_video_0.mp4), which the GIF cinema (SaveType.GIF_VIDEO) saves.
     */
    public void startPreviewVideo(int clipCount, int orientation, boolean previewOnly) {
        this.previewOnly = previewOnly;
        if (captureMode && clipCount == 0) {
            writeClip(getClipFile(0), LOOP_MS);
        }
    }

    public void playVideo(int clipCount, Object videoInfo, boolean previewOnly) {
        this.previewOnly = previewOnly;
    }

    public void setPlaying(boolean playing) {
    }

    public void setSpeed(float speed) {
    }

    public void setSpeedEnabled(boolean enabled) {
    }

    public void setFrameMode(Object frameMode) {
    }

    private synchronized void endClip(boolean isMax) {
        if (clipIndex < 0) {
            return;
        }
        handler.removeCallbacks(maxReached);
        long length = Math.min(System.currentTimeMillis() - clipStart, clipDuration);
        int index = clipIndex;
        clipIndex = -1;
        clipTimes[0] = (int) clipOffset;
        clipTimes[1] = (int) length;
        clipOffset += length;
        if (!audioOnly) {
            writeClip(getClipFile(index), length);
        }
        if (listener != null) {
            listener.onRecordStateChanged(false, System.currentTimeMillis(), isMax);
            listener.onRecordClosed();
        }
    }

    /** Encodes length ms of the plain frame (at least one frame) as H.264 in MP4. */
    private void writeClip(File file, long length) {
        Bitmap frame = plainFrame();
        int width = frame.getWidth() & ~1;
        int height = frame.getHeight() & ~1;
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < rgb.length; i += 3) {
            // jcodec keeps samples as value - 128
            rgb[i] = (byte) (Color.red(FRAME_COLOR) - 128);
            rgb[i + 1] = (byte) (Color.green(FRAME_COLOR) - 128);
            rgb[i + 2] = (byte) (Color.blue(FRAME_COLOR) - 128);
        }
        try {
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, CLIP_FPS);
            long count = Math.max(1, length * CLIP_FPS / 1000);
            for (long i = 0; i < count; i++) {
                encoder.encodeNativeFrame(picture);
            }
            encoder.finish();
        } catch (IOException e) {
            SLLog.e(TAG, "writeClip failed " + file, e);
        }
    }

    /** A solid frame of the preview size, upright (portrait); 720x1280 before the camera is known. */
    private Bitmap plainFrame() {
        int width = previewSize != null ? previewSize.height : 720;
        int height = previewSize != null ? previewSize.width : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(FRAME_COLOR);
        return bitmap;
    }
}
