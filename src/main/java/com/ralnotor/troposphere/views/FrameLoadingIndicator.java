package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralnotor.troposphere.interfaces.LoadingIndicator;

/**
 * A frame that shows a progress indicator above its content while the content loads. Showing is
 * posted to the UI thread, and hiding cancels a show that has not run yet.
 */
public class FrameLoadingIndicator extends FrameLayout implements LoadingIndicator {
    private final Runnable showIndicator = new FrameLoadingIndicatorRunnable(this);
    private ProgressBar progressBar;

    public FrameLoadingIndicator(Context context) {
        super(context);
    }

    public FrameLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showIndicator() {
        post(showIndicator);
    }

    void onShowIndicator() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    @Override
    public void hideIndicator() {
        removeCallbacks(showIndicator);
        if (progressBar != null) {
            removeView(progressBar);
            progressBar = null;
        }
    }
}
