package com.alraro.lollicam.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * View animations built in code.
 */
public final class AnimationUtils2 {

    /** A shown text grows in and fades out within one second; the target is hidden at the end. */
    public static final int TYPE_TEXT = 1;
    /** The press feedback of a button: it shrinks a little and springs back. */
    public static final int TYPE_CLICK = 5;

    private AnimationUtils2() {
    }

    /**
     * A new animation of the given type. The target, when not null, is made INVISIBLE when a
     * TYPE_TEXT animation ends; TYPE_CLICK leaves it as it is.
     *
     * @throws IllegalArgumentException for another type
     */
    public static Animation createAnimation(Context context, int type, View target) {
        switch (type) {
            case TYPE_TEXT: {
                AnimationSet set = new AnimationSet(true);
                ScaleAnimation grow = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                grow.setDuration(300);
                AlphaAnimation fade = new AlphaAnimation(1f, 0f);
                fade.setStartOffset(600);
                fade.setDuration(300);
                set.addAnimation(grow);
                set.addAnimation(fade);
                set.setInterpolator(new DecelerateInterpolator());
                if (target != null) {
                    set.setAnimationListener(createAnimationListener(target, View.INVISIBLE));
                }
                return set;
            }
            case TYPE_CLICK: {
                ScaleAnimation press = new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                press.setDuration(100);
                press.setRepeatCount(1);
                press.setRepeatMode(Animation.REVERSE);
                return press;
            }
            default:
                throw new IllegalArgumentException("unknown animation type " + type);
        }
    }

    /** A listener that sets the view's visibility (View.GONE, ...) when the animation ends. */
    public static Animation.AnimationListener createAnimationListener(final View view, final int visibilityAtEnd) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visibilityAtEnd);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }
}
