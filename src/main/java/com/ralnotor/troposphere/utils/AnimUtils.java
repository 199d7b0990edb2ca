package com.ralnotor.troposphere.utils;

import android.view.View;

/**
 * Fades that tell their caller when they are done.
 */
public class AnimUtils {

    public interface AnimationCallback {
        void onAnimationEnd();
    }

    /**
     * Shows the view from transparent to opaque after the delay.
     */
    public static void fadeIn(View view, int duration, int delay, AnimationCallback callback) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(duration).setStartDelay(delay).withEndAction(callback::onAnimationEnd);
    }

    /**
     * Fades the view out; it is gone (GONE) when the callback runs.
     */
    public static void fadeOut(View view, int duration, AnimationCallback callback) {
        view.animate().alpha(0).setDuration(duration).setStartDelay(0).withEndAction(() -> {
            view.setVisibility(View.GONE);
            callback.onAnimationEnd();
        });
    }
}
