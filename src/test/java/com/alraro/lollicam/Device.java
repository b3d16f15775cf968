package com.alraro.lollicam;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/** The device the app runs on under Robolectric: a back and a front camera (the host's part). */
public final class Device {

    private Device() {
    }

    public static void installCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera device = Camera.open(id);
        Camera.Parameters params = device.getParameters();
        params.set("preview-size-values", "640x480,1280x720,1920x1080");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "4");
        params.set("zoom", "0");
        params.set("flash-mode-values", "off,torch");
        params.set("focus-mode-values", "auto,continuous-video");
        params.set("max-num-focus-areas", "1");
        device.setParameters(params);
        device.release();
    }
}
