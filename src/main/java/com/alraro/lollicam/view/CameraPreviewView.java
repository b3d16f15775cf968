/*
 * Shows the camera preview inside a GL surface drawn by a circle renderer. setCameraHandler builds
 * the camera controller and registers this view as its listener. startPreview hands the renderer's
 * surface texture to the controller and starts the frames. When the controller reports it is
 * ready, the preview size sets the circle's aspect ratio and a redraw is requested.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.gl.renderer.GLCircleRenderer;

public class CameraPreviewView extends GLSurfaceView implements CameraController.CameraListener {
    private GLCircleRenderer circleRenderer;
    private CameraController cameraController;

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraHandler(FragmentActivity activity) {
        cameraController = new CameraController(activity, activity.getWindowManager().getDefaultDisplay().getRotation(), 1);
        cameraController.setCameraListener(this);
    }

    /**
     * Needs setCameraHandler to have run first. The texture is set before the controller's
     * startPreview so the frames have a target.
     */
    public void startPreview() {
        setVisibility(View.VISIBLE);
        cameraController.setSurfaceTexture(circleRenderer.getmSTexture());
        cameraController.startPreview();
    }

    @Override
    public void onPreviewReset() {
    }

    @Override
    public void onReadyCamera(boolean isReady, boolean hasFlash) {
        Camera.Size size = cameraController.getPreviewSize();
        int previewWidth = size.width;
        int previewHeight = size.height;
        // Height over width: a 1920x1080 preview gives 1080/1920 = 0.5625. The float cast keeps
        // the fraction that int division would drop.
        float previewScaleRatio = (float) previewHeight / previewWidth;
        circleRenderer.resizeCircle(previewScaleRatio);
        requestRender();
    }

    @Override
    public void onRecordingChanged(boolean purikura) {

    }

    public void onFlashChanged(boolean flashOn) {

    }

    @Override
    public void onCloseCamera(boolean closed) {

    }
}
