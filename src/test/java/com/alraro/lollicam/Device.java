/*
 * Sets up Robolectric's shadows so app code finds two cameras and a bindable LocationService, and
 * sends taps as real touch events. installCameras has to run before building an activity that
 * opens a camera or binds the service. tap needs a view that is laid out and shown, since it aims
 * at the view's place in the window.
 */
package com.alraro.lollicam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alraro.lollicam.location.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device the app runs on under Robolectric (the host's part): a back and a front camera,
 * binding LocationService hands over the service's own binder, as Android does, and a finger.
 */
public final class Device {

    /**
     * Only static helpers; no instances.
     */
    private Device() {
    }

    public static void installCameras() {
        // Ids 0 and 1 are what Camera.open takes: the back camera mounted at 90 degrees, the front
        // one at 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Application app = RuntimeEnvironment.getApplication();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // Any bindService for this component now receives this service's own binder object, so the
        // app can reach the service instance directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
    }

    /** A finger's tap, through the activity, in the middle of a view where it is shown. */
    public static void tap(Activity activity, View view) {
        // A tap on a hidden view would land on whatever is drawn there, so it fails first.
        assertTrue(view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates: a 40 × 20 view at 100,200 gets its tap at 120,210.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the pair reads as a short press
        // with no movement.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The parameters are written through an opened device so the shadow keeps them for this
        // id; releasing it lets the app open the camera again.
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
