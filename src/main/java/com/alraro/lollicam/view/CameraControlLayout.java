package com.alraro.lollicam.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws the camera controls over the preview: the focus mark where the user tapped (red when
 * focus is not possible), the exposure bar beside it (-2..2, shown with the focus mark for a few
 * seconds), the zoom circle while pinching and the white flash of a capture.
 */
public class CameraControlLayout extends FrameLayout {
    private static final long PANEL_TIMEOUT_MS = 3000;
    private static final long FOCUS_FAILED_MS = 1000;
    private static final long CAPTURE_FLASH_MS = 200;
    private static final float MAX_EXPOSURE = 2f;

    public interface CameraControlListener {
        /** The exposure panel was shown or hidden. */
        void onPanelVisibilityChanged(boolean visible);

        void setControlsVisible(boolean visible);
    }

    private CameraControlListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private boolean controlsVisible = true;
    private boolean exposureVisible = false;
    private float exposure = 0f;
    private boolean focusShown = false;
    private boolean focusFailed = false;
    private float focusX;
    private float focusY;
    private boolean zoomShown = false;
    private float zoomX;
    private float zoomY;
    private float zoomRadius;
    private float flashAlpha = 0f;

    private final Runnable hidePanel = new Runnable() {
        @Override
        public void run() {
            focusShown = false;
            zoomShown = false;
            setExposureVisible(false);
            invalidate();
        }
    };

    public CameraControlLayout(Context context) {
        this(context, null);
    }

    public CameraControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
    }

    public void setListener(CameraControlListener listener) {
        this.listener = listener;
    }

    /** True while the exposure panel is up: drags then belong to it, not to page swiping. */
    public boolean isControlTouched() {
        return exposureVisible;
    }

    public boolean isExposureVisible() {
        return exposureVisible;
    }

    /**
     * Sets the exposure shown on the bar, held to -2..2.
     *
     * @return the value applied
     */
    public float setExposure(float value) {
        exposure = Math.max(-MAX_EXPOSURE, Math.min(MAX_EXPOSURE, value));
        if (exposureVisible) {
            // dragging keeps the panel up
            removeCallbacks(hidePanel);
            postDelayed(hidePanel, PANEL_TIMEOUT_MS);
        }
        invalidate();
        return exposure;
    }

    /** Shows the focus mark at (x, y) with the exposure bar beside it. */
    public void showFocus(float x, float y) {
        focusX = x;
        focusY = y;
        focusShown = true;
        focusFailed = false;
        setExposureVisible(true);
        removeCallbacks(hidePanel);
        postDelayed(hidePanel, PANEL_TIMEOUT_MS);
        invalidate();
    }

    /** Shows a red focus mark in the middle for a moment: this camera cannot focus. */
    public void showFocusFailed() {
        focusX = getWidth() / 2f;
        focusY = getHeight() / 2f;
        focusShown = true;
        focusFailed = true;
        removeCallbacks(hidePanel);
        postDelayed(hidePanel, FOCUS_FAILED_MS);
        invalidate();
    }

    /** Shows the pinch circle around (x, y) with the current finger span. */
    public void showZoom(float x, float y, float span) {
        zoomX = x;
        zoomY = y;
        zoomRadius = span / 2;
        zoomShown = true;
        removeCallbacks(hidePanel);
        postDelayed(hidePanel, FOCUS_FAILED_MS);
        invalidate();
    }

    /** The white flash of a capture. */
    public void startAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(CAPTURE_FLASH_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flashAlpha = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Redraws the controls, e.g. after the layout is shown again. */
    public void refresh() {
        invalidate();
    }

    /** Hides the focus mark, zoom circle and exposure panel and sets the exposure back to 0. */
    public void reset() {
        removeCallbacks(hidePanel);
        focusShown = false;
        zoomShown = false;
        exposure = 0f;
        setExposureVisible(false);
    }

    /** Lays the controls out again for the current camera. */
    public void update() {
        requestLayout();
        invalidate();
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        invalidate();
    }

    private void setExposureVisible(boolean visible) {
        if (exposureVisible != visible) {
            exposureVisible = visible;
            if (listener != null) {
                listener.onPanelVisibilityChanged(visible);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (controlsVisible) {
            float radius = 36 * density;
            if (focusShown) {
                paint.setColor(focusFailed ? Color.RED : Color.WHITE);
                canvas.drawCircle(focusX, focusY, radius, paint);
            }
            if (exposureVisible) {
                // a vertical bar right of the mark; up is brighter
                float barX = focusX + radius * 1.5f;
                float half = radius * 1.5f;
                paint.setColor(Color.WHITE);
                canvas.drawLine(barX, focusY - half, barX, focusY + half, paint);
                float knobY = focusY - exposure / MAX_EXPOSURE * half;
                canvas.drawCircle(barX, knobY, 6 * density, paint);
            }
            if (zoomShown) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(zoomX, zoomY, zoomRadius, paint);
            }
        }
        if (flashAlpha > 0) {
            canvas.drawColor(Color.argb((int) (flashAlpha * 255), 255, 255, 255));
        }
    }
}
