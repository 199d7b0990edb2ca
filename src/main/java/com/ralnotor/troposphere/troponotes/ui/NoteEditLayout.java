package com.ralnotor.troposphere.troponotes.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The root of the notes edit view.
 */
public class NoteEditLayout extends ConstraintLayout {

    public NoteEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
