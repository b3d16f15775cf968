/*
 * Groups animation helpers in a final holder class that cannot be instantiated; its one nested
 * type is a no-op adapter for Animator.AnimatorListener that callers subclass.
 */
package com.alraro.lollicam.animation;

import android.animation.Animator;

/**
 * Animator helpers.
 */
public final class AnimatorHelper {

    /**
     * Private and empty, so the class is never instantiated and serves only as a namespace for the
     * nested listener.
     */
    private AnimatorHelper() {
    }

    /** Animator.AnimatorListener whose methods do nothing; override only the ones needed. */
    public static class SimpleAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
