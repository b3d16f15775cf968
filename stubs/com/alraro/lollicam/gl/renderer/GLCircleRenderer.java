package com.alraro.lollicam.gl.renderer;

import android.graphics.SurfaceTexture;

/**
 * Stand-in for the app's OpenGL circle-preview renderer (GL is not available here). It owns the
 * SurfaceTexture the camera streams into; it draws nothing.
 */
public class GLCircleRenderer {
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);

    public SurfaceTexture getmSTexture() {
        return surfaceTexture;
    }

    /** ratio = preview height / width, e.g. 720 / 1280 = 0.5625. */
    public void resizeCircle(float ratio) {
    }
}
