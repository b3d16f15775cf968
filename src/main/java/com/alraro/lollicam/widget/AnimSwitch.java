/*
 * Draws a pill-shaped two-state switch on a canvas and slides its knob between off and on. A tap
 * reaches toggle() through the click listener; toggle() flips checked, starts slideTo and then
 * calls the listener, while setChecked flips and slides without calling it. slideTo animates the
 * float position from where the knob is toward 0 or 1, and onDraw reads position for the knob's x
 * and the track colour. The word drawn follows checked at once, not position. On detach, any
 * running slide is cancelled and position snaps to match checked.
 */
package com.alraro.lollicam.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A two-state switch whose knob slides between off (left) and on (right), with the word of the state
 * in use (android:textOff, android:textOn) on the track beside the knob. A tap toggles it and
 * tells the listener; {@link #setChecked(boolean)} moves it without telling the listener, so code
 * that reacts to the listener can also set the switch without a loop.
 */
public class AnimSwitch extends View {

    /**
     * Called only after a tap, once the state has flipped and the slide has started, with the new
     * state.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(AnimSwitch switchView, boolean checked);
    }

    private static final int TRACK_OFF_COLOR = 0xFF455A64;
    private static final int TRACK_ON_COLOR = 0xFFFF4081;
    private static final int KNOB_COLOR = 0xFFFFFFFF;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    /**
     * Duration of a full slide from 0 to 1; a shorter slide gets its share of it in slideTo.
     */
    private static final long SLIDE_MS = 150;

    /**
     * The logical state; it changes at once, while position catches up through the animation.
     */
    private boolean checked = false;
    /** Knob position, 0 = off, 1 = on. */
    private float position = 0f;
    /**
     * The slide in progress, if any; slideTo cancels it before starting another, so two animators
     * never write position at the same time.
     */
    private ValueAnimator animator;
    /**
     * May be null; toggle checks before calling it.
     */
    private OnCheckedChangeListener listener;

    /**
     * Its colour is set again on every draw from position.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by each onDraw so that drawing allocates no rectangle.
     */
    private final RectF track = new RectF();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The words of off and on. */
    private final CharSequence[] words = new CharSequence[2];

    public AnimSwitch(Context context) {
        this(context, null);
    }

    public AnimSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        knobPaint.setColor(KNOB_COLOR);
        // Index 0 of the result is textOn and index 1 is textOff, in the order of this array,
        // which is why they land in words[1] and words[0].
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textOn, android.R.attr.textOff}, defStyleAttr, 0);
        // getText gives null when the attribute is not set; onDraw then draws no word.
        words[1] = a.getText(0);
        words[0] = a.getText(1);
        // The values are already read, so the array can go back to the pool.
        a.recycle();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 12 dp: on a screen of density 2 the text is 24 px high.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // All taps go through toggle, so a tap on a disabled switch is dropped there.
                toggle();
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the knob to the given state. The listener is not called. */
    public void setChecked(boolean checked) {
        // Setting the state it already has does nothing, so a running slide is not restarted.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        slideTo(checked ? 1f : 0f);
    }

    /** A tap: flips the state and tells the listener. */
    private void toggle() {
        // Disabled only stops taps; setChecked still moves the knob.
        if (!isEnabled()) {
            return;
        }
        checked = !checked;
        slideTo(checked ? 1f : 0f);
        // The state and slide are already updated, so a listener that calls setChecked with the
        // same value returns at once.
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    private void slideTo(float target) {
        // Cancelling stops the old animator's updates, so position stays where the knob stands and
        // the new slide starts from there.
        if (animator != null) {
            animator.cancel();
        }
        // Not on screen, there is nothing to animate: the knob jumps to the end.
        if (!isAttachedToWindow()) {
            position = target;
            invalidate();
            return;
        }
        // Starting from the current position means reversing mid-slide goes back from where the
        // knob is, not from an end.
        animator = ValueAnimator.ofFloat(position, target);
        // Duration scales with distance: 0 to 1 takes 150 ms, while reversing at position 0.4 back
        // to 0 takes 150 × 0.4 = 60 ms.
        animator.setDuration((long) (SLIDE_MS * Math.abs(target - position)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedValue is a boxed Float from ofFloat; each frame redraws with the new
                // position.
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, a slide cut short would leave position between the ends; snapping to
        // checked makes the knob rest at the right end when shown again.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        position = checked ? 1f : 0f;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 52 by 30 dp plus padding, kept unless the parent's spec limits or fixes it; at density 2
        // that is 104 by 60 px before padding.
        int w = resolveSize((int) (52 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track fills the area inside the padding.
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // A corner radius of half the height makes both ends full semicircles.
        float radius = track.height() / 2;
        // Colour mixes with the knob: halfway through a slide the track is halfway between the two
        // colours.
        trackPaint.setColor(blend(TRACK_OFF_COLOR, TRACK_ON_COLOR, position));
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        // The knob sits 15% of the radius inside the track: with radius 30, the inset is 4.5 and
        // the knob radius 25.5.
        float inset = radius * 0.15f;
        float knobRadius = radius - inset;
        // The knob centre runs from left + radius at 0 to right − radius at 1; for a track 0..104
        // with radius 30, cx is 30 at 0, 52 at 0.5 and 74 at 1.
        float cx = track.left + radius + (track.width() - 2 * radius) * position;
        canvas.drawCircle(cx, track.centerY(), knobRadius, knobPaint);
        CharSequence word = words[checked ? 1 : 0];
        if (word != null) {
            // Centred in the part of the track the knob leaves free.
            float free = track.width() - 2 * radius;
            // Same track: free = 104 − 60 = 44; when on, the knob covers 44..104 and the word is
            // centred at 22, and when off, the knob covers 0..60 and the word is centred at 82.
            float x = checked ? track.left + free / 2 : track.right - free / 2;
            // Ascent is negative, so subtracting half of ascent + descent moves the baseline down
            // until the glyphs are centred on the track's middle.
            canvas.drawText(word.toString(), x, track.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    /**
     * Each 8-bit channel is shifted down, masked to 0..255, mixed as from × (1 − t) + to × t and
     * truncated, then the channels are packed back; for example, a channel going from 0 to 255
     * gives 127 at t = 0.5.
     */
    private static int blend(int from, int to, float t) {
        int a = (int) (((from >>> 24) & 0xFF) * (1 - t) + ((to >>> 24) & 0xFF) * t);
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
