package com.ralnotor.troposphere.troponotes.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The note's text field in the notes edit view.
 */
public class NoteEditText extends AppCompatEditText {

    public NoteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
