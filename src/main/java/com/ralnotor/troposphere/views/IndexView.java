package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * An index list: taking the focus, it goes to its first entry, once the list's own focus handling
 * (which picks a row of its own) is over. That step is the class IndexViewSelectFirst.
 */
public class IndexView extends ListView {

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusChangeListener(new IndexViewFocusChangeListener(this));
    }

    void onFocusChanged(View target, boolean hasFocus) {
        if (hasFocus) {
            post(new IndexViewRunnable(this));
        }
    }
}
