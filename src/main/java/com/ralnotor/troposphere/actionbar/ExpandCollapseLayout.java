package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

/**
 * The collapsed search pill's frame. In search mode it grows out of the toolbar's end, where the
 * search action sits, and shrinks back there when search mode ends.
 */
public class ExpandCollapseLayout extends FrameLayout {

    public ExpandCollapseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandFromIcon(Toolbar toolbar) {
        setPivotX(toolbar.getWidth());
        setScaleX(0);
        animate().scaleX(1).setDuration(SearchBarView.ANIMATION_DURATION);
    }

    /**
     * When the pill is gone the bar hides and the toolbar shows again.
     */
    public void collapseToIcon(final Toolbar toolbar, final SearchBarView searchBar) {
        setPivotX(toolbar.getWidth());
        animate().scaleX(0).setDuration(SearchBarView.ANIMATION_DURATION).withEndAction(() -> {
            setScaleX(1);
            searchBar.setVisible(false);
            toolbar.setVisibility(VISIBLE);
        });
    }
}
