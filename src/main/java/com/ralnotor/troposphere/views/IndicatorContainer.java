/*
 * Shows a ProgressBar centred over the frame's children while content loads, and removes it when
 * loading ends. Both calls act at once on the calling thread. A null progressBar means no bar is
 * shown, so repeated shows add only one bar, and a hide with no bar shown does nothing.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralnotor.troposphere.interfaces.LoadingIndicator;

/**
 * A frame that shows a spinning progress indicator above its content while it loads.
 */
public class IndicatorContainer extends FrameLayout implements LoadingIndicator {
    private ProgressBar progressBar;

    public IndicatorContainer(Context context) {
        super(context);
    }

    public IndicatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void hideIndicator() {
        if (progressBar != null) {
            removeView(progressBar);
            // Clearing the field lets the next show build a fresh bar.
            progressBar = null;
        }
    }

    @Override
    public void showIndicator() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }
}
