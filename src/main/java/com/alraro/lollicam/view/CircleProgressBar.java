package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording ring around the shutter. Each recorded clip is one segment of the ring, in the
 * units given by {@link #setMax(int)} (the app uses milliseconds, max 15000).
 *
 * {@link #setProgressWithAnimation(OnMaxReachedListener)} starts a new segment at the end of the
 * last one and grows it with the clock, one unit per millisecond, until {@link #getProgresses()}
 * stops it or the ring is full, when the listener is told once. The last segment can be marked
 * ({@link #setDeleting(boolean)}) and removed ({@link #deleteLastProgress()}).
 */
public class CircleProgressBar extends View {

    /** One segment: from start to end on the ring, length = end - start. */
    public static class Progress implements Parcelable {
        public float start;
        public float end;
        public float length;

        public Progress(float start, float end) {
            this.start = start;
            this.end = end;
            this.length = end - start;
        }

        protected Progress(Parcel in) {
            start = in.readFloat();
            end = in.readFloat();
            length = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(start);
            dest.writeFloat(end);
            dest.writeFloat(length);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Progress> CREATOR = new Creator<Progress>() {
            @Override
            public Progress createFromParcel(Parcel in) {
                return new Progress(in);
            }

            @Override
            public Progress[] newArray(int size) {
                return new Progress[size];
            }
        };

        @Override
        public String toString() {
            return "Progress[" + start + ".." + end + "]";
        }
    }

    public interface OnMaxReachedListener {
        void onMaxReached();
    }

    private static final int DEFAULT_BG_COLOR = 0x66FFFFFF;
    private static final int PROGRESS_COLOR = 0xFFFF4081;
    private static final int DELETING_COLOR = 0xFFD50000;
    /** How often a growing segment is redrawn. */
    private static final long FRAME_MS = 16;
    /** Gap left between two segments, in degrees. */
    private static final float SEGMENT_GAP = 2f;

    private final ArrayList<Progress> progresses = new ArrayList<>();
    private int max = 100;
    private boolean deleting = false;

    /** The growing segment, or null when not recording. */
    private Progress current;
    private long currentStartTime;
    private OnMaxReachedListener maxReachedListener;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (current == null) {
                return;
            }
            float end = current.start + (SystemClock.uptimeMillis() - currentStartTime);
            if (end >= max) {
                setCurrentEnd(max);
                current = null;
                invalidate();
                OnMaxReachedListener listener = maxReachedListener;
                maxReachedListener = null;
                if (listener != null) {
                    listener.onMaxReached();
                }
                return;
            }
            setCurrentEnd(end);
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(5 * density);
        bgPaint.setColor(DEFAULT_BG_COLOR);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(5 * density);
        progressPaint.setColor(PROGRESS_COLOR);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /** Colour of the ring behind the segments. */
    public void setBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    /**
     * Starts a new segment at the end of the recorded ones and grows it with the clock. When the
     * ring is full the segment stops and the listener is called once. If the ring is already full,
     * the listener is called at once and no segment is added.
     */
    public void setProgressWithAnimation(OnMaxReachedListener listener) {
        stopCurrent();
        float start = getTotal();
        if (start >= max) {
            if (listener != null) {
                listener.onMaxReached();
            }
            return;
        }
        current = new Progress(start, start);
        progresses.add(current);
        currentStartTime = SystemClock.uptimeMillis();
        maxReachedListener = listener;
        invalidate();
        postDelayed(tick, FRAME_MS);
    }

    /**
     * Stops the growing segment (it keeps the length it reached) and returns a copy of all
     * segments, oldest first.
     */
    public ArrayList<Progress> getProgresses() {
        stopCurrent();
        ArrayList<Progress> copy = new ArrayList<>();
        for (Progress p : progresses) {
            copy.add(new Progress(p.start, p.end));
        }
        return copy;
    }

    /** Shows the given segments (copied), replacing any others. */
    public void setProgressList(List<Progress> list) {
        stopCurrent();
        progresses.clear();
        if (list != null) {
            for (Progress p : list) {
                progresses.add(new Progress(p.start, p.end));
            }
        }
        invalidate();
    }

    /** Marks (true) or unmarks the last segment as about to be deleted. */
    public void setDeleting(boolean deleting) {
        this.deleting = deleting;
        invalidate();
    }

    /** Removes the last segment, if any, and clears the deleting mark. */
    public void deleteLastProgress() {
        stopCurrent();
        if (!progresses.isEmpty()) {
            progresses.remove(progresses.size() - 1);
        }
        deleting = false;
        invalidate();
    }

    /** Removes every segment and the deleting mark. */
    public void reset() {
        stopCurrent();
        progresses.clear();
        deleting = false;
        invalidate();
    }

    private void stopCurrent() {
        removeCallbacks(tick);
        if (current != null) {
            float end = current.start + (SystemClock.uptimeMillis() - currentStartTime);
            setCurrentEnd(Math.min(end, max));
            current = null;
        }
        maxReachedListener = null;
    }

    private void setCurrentEnd(float end) {
        current.end = end;
        current.length = end - current.start;
    }

    private float getTotal() {
        return progresses.isEmpty() ? 0 : progresses.get(progresses.size() - 1).end;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = bgPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (Color.alpha(bgPaint.getColor()) != 0) {
            canvas.drawArc(oval, 0, 360, false, bgPaint);
        }
        if (max <= 0) {
            return;
        }
        int count = progresses.size();
        for (int i = 0; i < count; i++) {
            Progress p = progresses.get(i);
            float startAngle = -90 + 360f * p.start / max;
            float sweep = 360f * p.length / max;
            // Every segment but a running one leaves a small gap before the next.
            if (p != current && sweep > SEGMENT_GAP * 2) {
                sweep -= SEGMENT_GAP;
            }
            if (sweep <= 0) {
                continue;
            }
            progressPaint.setColor(deleting && i == count - 1 ? DELETING_COLOR : PROGRESS_COLOR);
            canvas.drawArc(oval, startAngle, sweep, false, progressPaint);
        }
    }
}
