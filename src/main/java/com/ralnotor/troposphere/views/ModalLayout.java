package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The content area of the modal dialog (layout/modal) that modal pages are shown in.
 */
public class ModalLayout extends RelativeLayout {
    public ModalLayout(Context context) {
        super(context);
    }

    public ModalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
