/*
 * Turns raw touch events into tap, double-tap, scroll, pinch and fling callbacks on one listener.
 * handleTouchEvent checks whether a gesture started inside the optional vertical bounds and
 * whether one or two pointers are down. It handles pinch spans itself, then passes most events to
 * a GestureDetector, which calls back into this class's listener methods. touchMode, isScrolling
 * and scrollDirection are shared between those paths: scrolls are ignored and flings reported only
 * in single-pointer mode.
 */
package com.alraro.lollicam.view.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class GestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    private static final String TAG = "GestureHandler";
    private OnGestureActionListener listener = null;
    private GestureDetector detector = null;
    private int touchMode = 0; // 0: none, 1: single pointer, 2: multi pointer
    private boolean isScrolling = false;
    private int scrollDirection = 0; // 0: noDirection, 1: horizontal, 2: vertical
    private int lastX = 0;
    private int lastY = 0;
    private float startSpan = 1.0f;
    private float lastSpan = 1.0f;
    private float focusX = 0.0f;
    private float focusY = 0.0f;
    private float downX = 0.0f;
    private float lastScrollX = 0.0f;
    /**
     * -1 marks an unset bound; while either bound is -1, every down is accepted.
     */
    private float minY = -1.0f;
    private float maxY = -1.0f;
    private boolean touchEnabled = true;

    public GestureHandler(Context context) {
        detector = new GestureDetector(context, this);
        detector.setOnDoubleTapListener(this);
    }

    public void setListener(OnGestureActionListener listener) {
        this.listener = listener;
    }

    /**
     * Bounds are compared with the down event's y in view pixels, inclusive at both ends.
     */
    public void setVerticalBounds(int top, int bottom) {
        this.minY = top;
        this.maxY = bottom;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "onTouchEvent " + minY + " " + maxY);
                }
                // A down outside the bounds disables the whole gesture: later moves, ups, pointer
                // events and cancels return false without reaching the detector.
                if (minY == -1.0f || maxY == -1.0f || (lastY >= minY && lastY <= maxY)) {
                    touchEnabled = true;
                    // This is the only place touchMode returns to 1, so after a pinch it stays 2
                    // until the next accepted down.
                    touchMode = 1;
                    isScrolling = false;
                } else {
                    touchEnabled = false;
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchEnabled) {
                    return false;
                }
                if (touchMode == 1) {
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    // lastX and lastY follow the finger only after it moves more than 20 px on
                    // either axis from the last stored point.
                    if (Math.abs(x - lastX) > 20 || Math.abs(y - lastY) > 20) {
                        lastX = x;
                        lastY = y;
                    }

                } else if (touchMode == 2) {
                    if (event.getPointerCount() >= 2) {
                        float span = spanBetween(event);
                        // Every two-pointer move reports the scale, but lastSpan advances only
                        // when the span changed by more than 20 px. From 100, a span of 115 leaves
                        // it at 100, while 125 moves it to 125.
                        dispatchScale(startSpan, lastSpan, span);
                        if (span - lastSpan > 20) {
                            lastSpan = span;
                        } else if (lastSpan - span > 20) {
                            lastSpan = span;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!touchEnabled) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchMode = 2;
                // Span and focus are measured between pointers 0 and 1 only and are recomputed on
                // each extra pointer down, before the enabled check.
                startSpan = spanBetween(event);
                lastSpan = spanBetween(event);
                focusX = (event.getX(0) + event.getX(1)) * 0.5f;
                focusY = (event.getY(0) + event.getY(1)) * 0.5f;
                if (!touchEnabled) {
                    return false;
                }
                break;
            }
            // There is no break: pointer-up and cancel fall through to default and reach the
            // detector when the gesture is enabled.
            case MotionEvent.ACTION_POINTER_UP: {
                if (!touchEnabled) {
                    return false;
                }
            }
            case MotionEvent.ACTION_CANCEL:
                if (!touchEnabled) {
                    return false;
                }
            default:
                break;
        }
        return detector.onTouchEvent(event);
    }

    /**
     * Euclidean distance: pointers at (0,0) and (30,40) give 50.
     */
    private float spanBetween(MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void dispatchScale(float startSpan, float lastSpan, float currentSpan) {
        if (listener != null) {
            listener.onScaled(focusX, focusY, startSpan, lastSpan, currentSpan);
        }
        touchMode = 2;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (listener != null) {
            listener.onSingleTapped(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (listener != null) {
            listener.onDoubleTapped();
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (touchMode == 2) {
            return false;
        }

        // The direction is fixed by the first scroll event and stays 0 when both axes moved
        // equally. isScrolling is reset by the next enabled down and by a single-pointer fling.
        if (!isScrolling) {
            scrollDirection = 0;
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                scrollDirection = 1;
            } else if (Math.abs(distanceX) < Math.abs(distanceY)) {
                scrollDirection = 2;
            }
        }
        isScrolling = true;

        downX = e1.getX();
        lastScrollX = e2.getX();

        if (listener != null) {
            // Distances are totals from the gesture's first down (e1) to now, not the per-event
            // deltas GestureDetector passes in.
            listener.onScrolled(scrollDirection, e2.getX() - e1.getX(), e2.getY() - e1.getY());
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling while touchMode is 2, that is after any pinch in the same gesture, is not
        // reported.
        if (touchMode == 1) {
            downX = 0.0f;
            lastScrollX = 0.0f;
            isScrolling = false;

            if (listener != null) {
                listener.onFlinged(e1.getX(), e2.getX(), velocityX, velocityY);
            }
        }

        return true;
    }

    public interface OnGestureActionListener {

        void onSingleTapped(float x, float y);

        void onDoubleTapped();

        void onScrolled(int direction, float distanceX, float distanceY);

        void onScaled(float focusX, float focusY, float startSpan, float lastSpan, float currentSpan);

        void onFlinged(float from, float to, float velocityX, float velocityY);
    }

}
