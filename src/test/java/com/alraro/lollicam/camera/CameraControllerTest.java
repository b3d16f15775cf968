/*
 * Drives CameraController against Robolectric's shadow camera, which setUp configures as one back
 * camera at 90 degrees with five preview sizes, a maximum zoom of 2 and flash modes including
 * torch. Each listener callback is recorded as a string in events, so tests check both the order
 * and the arguments of callbacks. Camera settings are read back by opening camera 0 again, since
 * the shadow keeps them per id.
 */
package com.alraro.lollicam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** CameraController against Robolectric's camera: one back camera facing 90 degrees. */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private CameraController controller;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // the shadow keeps parameters per camera id: give the device more sizes, zoom and a torch
        Camera device = Camera.open(0);
        Camera.Parameters params = device.getParameters();
        params.set("preview-size-values", "320x240,640x480,1280x720,1920x1080,2560x1440");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        params.set("zoom", "0");
        params.set("flash-mode-values", "auto,on,off,torch");
        device.setParameters(params);
        device.release();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Screen rotation 0 and the back camera, the only one configured.
        controller = new CameraController(activity, Surface.ROTATION_0, Camera.CameraInfo.CAMERA_FACING_BACK);
        controller.setCameraListener(new CameraController.CameraListener() {
            @Override
            public void onReadyCamera(boolean isReady, boolean hasFlash) {
                // Each callback appends a string with its arguments, so toString shows the full
                // sequence, for example "[ready true true]".
                events.add("ready " + isReady + " " + hasFlash);
            }

            @Override
            public void onPreviewReset() {
                events.add("reset");
            }

            @Override
            public void onCloseCamera(boolean closed) {
                events.add("close " + closed);
            }

            @Override
            public void onRecordingChanged(boolean purikura) {
                events.add("recording " + purikura);
            }
        });
    }

    private Camera.Parameters deviceParams() {
        // Reads what the controller last set on camera 0.
        return Camera.open(0).getParameters();
    }

    @Test
    public void opensTheBackCameraWithTheLargestPreviewOfTheRatio() {
        // Opening and starting happen in this one call.
        controller.startPreview();

        assertTrue(controller.isOpened());
        assertTrue(controller.isRunning());
        assertEquals(0, controller.getCameraId());
        assertFalse(controller.isFrontCamera());
        // 9:16 picks 1920x1080, not the wider-than-allowed 2560x1440
        assertEquals(1920, controller.getPreviewSize().width);
        assertEquals(1080, controller.getPreviewSize().height);
        // The chosen size is also written to the camera, under the preview-size key.
        assertEquals("1920x1080", deviceParams().get("preview-size"));
        // With screen rotation 0 the display orientation equals the camera's 90 degrees.
        assertEquals(90, controller.getDisplayOrientation());
        // A single callback: ready, with both flags true.
        assertEquals("[ready true true]", events.toString());
        // one camera: nothing to switch to
        assertEquals(1, controller.getFeatureLevel(Camera.CameraInfo.CAMERA_FACING_BACK));
        assertEquals(0, controller.getFeatureLevel(Camera.CameraInfo.CAMERA_FACING_FRONT));
        assertFalse(controller.hasFrontCamera());

        // 0.75 is 3:4; 640x480 and 320x240 both match it, and the larger one is chosen.
        controller.setAspectRatio(0.75f);
        assertEquals(640, controller.getPreviewSize().width);
        assertEquals(480, controller.getPreviewSize().height);
    }

    @Test
    public void stopsAndResumesThePreviewThenCloses() {
        controller.startPreview();
        // Stopping the preview leaves the camera open.
        controller.stopPreview();
        assertFalse(controller.isRunning());
        assertTrue(controller.isOpened());

        controller.resumePreview();
        assertTrue(controller.isRunning());

        controller.stop();
        assertFalse(controller.isOpened());
        // The four calls leave exactly these four callbacks, in this order.
        assertEquals("[ready true true, close false, reset, close true]", events.toString());
    }

    @Test
    public void flashZoomAndFocusGoToTheCamera() {
        controller.startPreview();

        // Enabling the flash sets torch mode and disabling it sets off.
        controller.setFlashEnabled(true);
        assertEquals("torch", deviceParams().getFlashMode());
        controller.setFlashEnabled(false);
        assertEquals("off", deviceParams().getFlashMode());

        // Three steps up from 0 stop at the maximum zoom of 2; one step down gives 1, and zoom(0)
        // brings zoom back to 0.
        controller.zoom(1);
        controller.zoom(1);
        controller.zoom(1);
        assertEquals(2, deviceParams().getZoom());
        controller.zoom(-1);
        assertEquals(1, deviceParams().getZoom());
        controller.zoom(0);
        assertEquals(0, deviceParams().getZoom());

        assertTrue(controller.isFocusSupported());
        // Focusing at a point given as fractions of the view returns true.
        assertTrue(controller.focus(0.5f, 0.75f));
        // 0..1 maps to -1000..1000
        List<Camera.Area> areas = deviceParams().getFocusAreas();
        // x 0.5 maps to −1000 + 0.5 × 2000 = 0, and y 0.75 to −1000 + 0.75 × 2000 = 500.
        assertEquals(0, areas.get(0).rect.centerX());
        assertEquals(500, areas.get(0).rect.centerY());
    }
}
