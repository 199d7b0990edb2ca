package com.ralnotor.troposphere.troponotes.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scrolls the note's text in the notes edit view.
 */
public class NoteScrollView extends ScrollView {

    public NoteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
