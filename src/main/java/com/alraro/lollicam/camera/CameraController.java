package com.alraro.lollicam.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.facedetect.FaceDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the device camera (android.hardware.Camera): opens the camera of the requested facing,
 * picks a preview size for the aspect ratio, streams the preview into the given SurfaceTexture and
 * applies flash, focus, zoom and the face tracker. Results go to the CameraListener.
 *
 * Aspect ratios are preview height / width of the landscape sensor size, e.g. 720 / 1280 = 0.5625.
 */
public class CameraController {
    private static final String TAG = "CameraController";

    /** The full-screen ratio, 9:16. */
    public static final float DEFAULT_ASPECT_RATIO = 0.5625f;

    /** Preview sizes wider than this are not used. */
    private static final int MAX_PREVIEW_WIDTH = 1920;

    /** Half the side of the focus area, in the camera's -1000..1000 coordinates. */
    private static final int FOCUS_AREA_HALF = 100;

    public interface CameraListener {
        /** The camera opened and its preview started (isReady; hasFlash when it has a torch), or it could not be opened. */
        void onReadyCamera(boolean isReady, boolean hasFlash);

        /** The preview runs again after resumePreview(). */
        void onPreviewReset();

        /** The camera was closed (closed true), or only its preview was stopped (false). */
        void onCloseCamera(boolean closed);

        /** Purikura mode changed: true while video recording is off. */
        void onRecordingChanged(boolean purikura);
    }

    private final int displayRotation;
    private int facing;

    private CameraListener listener;
    private Camera camera;
    private int cameraId = -1;
    private Camera.Size previewSize;
    private SurfaceTexture surfaceTexture;
    private float aspectRatio = DEFAULT_ASPECT_RATIO;
    private boolean running = false;
    private boolean active = false;
    private int orientation = 0;
    private FaceDetector faceTracker;
    private boolean purikuraMode = false;

    /**
     * @param activity        the host activity
     * @param displayRotation the display rotation (Surface.ROTATION_*)
     * @param facing          the camera to open first (Camera.CameraInfo.CAMERA_FACING_*)
     */
    public CameraController(Activity activity, int displayRotation, int facing) {
        this.displayRotation = displayRotation;
        this.facing = facing;
    }

    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    /** Sets the preview ratio (height / width). A running preview is restarted with the new size. */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        if (camera != null && running) {
            restart(true);
        }
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    /** Opens the camera if needed and starts its preview into the surface texture. */
    public synchronized void startPreview() {
        if (camera == null && !open()) {
            if (listener != null) {
                listener.onReadyCamera(false, false);
            }
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            running = true;
        } catch (IOException | RuntimeException e) {
            SLLog.e(TAG, "startPreview failed", e);
            running = false;
        }
        if (listener != null) {
            listener.onReadyCamera(running, running && hasFlash());
        }
    }

    /** Stops the preview; the camera stays open. */
    public synchronized void stopPreview() {
        if (camera != null && running) {
            camera.stopPreview();
            running = false;
            if (listener != null) {
                listener.onCloseCamera(false);
            }
        }
    }

    /** Starts the preview again after a capture stopped it. */
    public synchronized void resumePreview() {
        if (camera != null && !running) {
            camera.startPreview();
            running = true;
            if (listener != null) {
                listener.onPreviewReset();
            }
        }
    }

    /** Stops the preview and closes the camera. */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        if (running) {
            camera.stopPreview();
            running = false;
        }
        camera.release();
        camera = null;
        if (listener != null) {
            listener.onCloseCamera(true);
        }
    }

    /** Closes the camera and drops the listener, surface and face tracker. */
    public void release() {
        stop();
        listener = null;
        surfaceTexture = null;
        faceTracker = null;
    }

    /**
     * Reopens the camera and starts its preview again.
     *
     * @param update true to choose the preview size again for the current ratio
     */
    public synchronized void restart(boolean update) {
        if (update) {
            previewSize = null;
        }
        stop();
        startPreview();
    }

    /** Switches to the camera of this facing (Camera.CameraInfo.CAMERA_FACING_*), reopening an open one. */
    public synchronized void setFacing(int facing) {
        this.facing = facing;
        if (camera != null) {
            restart(true);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isOpened() {
        return camera != null;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * How many cameras can be switched between starting from the given facing: 0 when no camera
     * faces that way, otherwise the device's camera count.
     */
    public int getCameraCount(int facing) {
        if (findCamera(facing) < 0) {
            return 0;
        }
        return Camera.getNumberOfCameras();
    }

    /** 0: no camera of this facing; 1: it is the only camera; 2: it can be switched with another. */
    public int getFeatureLevel(int facing) {
        return Math.min(getCameraCount(facing), 2);
    }

    public boolean hasFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    public boolean isFrontCamera() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public int getCameraId() {
        return cameraId;
    }

    /** The preview size in sensor (landscape) orientation, null before the camera opened. */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    /** Degrees the preview must turn to appear upright on the display. */
    public int getDisplayOrientation() {
        if (cameraId < 0) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** The device orientation index (OrientationSensor.ScreenOrientation value, 0..3). */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Steps the zoom: 1 in, -1 out, 0 back to no zoom. Stays within the camera's range.
     */
    public void zoom(int step) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            return;
        }
        int zoom = step == 0 ? 0 : params.getZoom() + step;
        zoom = Math.max(0, Math.min(zoom, params.getMaxZoom()));
        params.setZoom(zoom);
        camera.setParameters(params);
    }

    public boolean isFocusSupported() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Focuses on a point given as fractions (0..1) of the sensor frame.
     *
     * @return false when the camera takes no focus area
     */
    public boolean focus(float x, float y) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        if (params.getMaxNumFocusAreas() <= 0) {
            return false;
        }
        // 0..1 maps to -1000..1000; the area is kept inside the frame
        int cx = Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, (int) (x * 2000 - 1000)));
        int cy = Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, (int) (y * 2000 - 1000)));
        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(new Rect(cx - FOCUS_AREA_HALF, cy - FOCUS_AREA_HALF,
                cx + FOCUS_AREA_HALF, cy + FOCUS_AREA_HALF), 1000));
        params.setFocusAreas(areas);
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(params);
        camera.cancelAutoFocus();
        camera.autoFocus(null);
        return true;
    }

    /** Torch on or off; pictures are taken from preview frames, so the light stays on. */
    public void setFlashEnabled(boolean enabled) {
        if (camera == null || !hasFlash()) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    /** Creates the face tracker; its model files are under dataPath. */
    public void initFaceTracker(String dataPath) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "initFaceTracker " + dataPath);
        }
        if (faceTracker == null) {
            faceTracker = new FaceDetector(orientation);
        }
    }

    /** Purikura (photo booth) mode takes photos only; the listener hears that recording is off. */
    public void setPurikuraMode(boolean purikura) {
        if (purikuraMode != purikura) {
            purikuraMode = purikura;
            if (listener != null) {
                listener.onRecordingChanged(purikura);
            }
        }
    }

    private boolean hasFlash() {
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private boolean open() {
        int id = findCamera(facing);
        if (id < 0) {
            // no camera of that facing: take the first one
            if (Camera.getNumberOfCameras() == 0) {
                return false;
            }
            id = 0;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            SLLog.e(TAG, "open failed " + id, e);
            camera = null;
            return false;
        }
        if (camera == null) {
            return false;
        }
        cameraId = id;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        facing = info.facing;

        Camera.Parameters params = camera.getParameters();
        previewSize = choosePreviewSize(params.getSupportedPreviewSizes(), aspectRatio);
        if (previewSize != null) {
            params.setPreviewSize(previewSize.width, previewSize.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);
        camera.setDisplayOrientation(getDisplayOrientation());
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "opened " + id + " " + (previewSize == null ? null : previewSize.width + "x" + previewSize.height));
        }
        return true;
    }

    /**
     * The largest size (up to MAX_PREVIEW_WIDTH wide) whose height / width is nearest the ratio.
     */
    static Camera.Size choosePreviewSize(List<Camera.Size> sizes, float ratio) {
        if (sizes == null) {
            return null;
        }
        float minDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width <= MAX_PREVIEW_WIDTH) {
                minDiff = Math.min(minDiff, Math.abs((float) size.height / size.width - ratio));
            }
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.height / size.width - ratio);
            if (size.width <= MAX_PREVIEW_WIDTH && diff <= minDiff + 0.01f
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }
}
