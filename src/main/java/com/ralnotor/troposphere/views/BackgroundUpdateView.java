package com.ralnotor.troposphere.views;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.html.LinkMovementMethod;

/**
 * A background update's message, rich text whose links open their pages in the app. The context
 * must be a Controller.
 */
public class BackgroundUpdateView extends AppCompatTextView {

    public BackgroundUpdateView(Context context) {
        super(context);
        setMovementMethod(new LinkMovementMethod(new BackgroundUpdateViewLinkListener(this)));
    }

    void onLinkClicked(String url) {
        ((Controller) getContext()).processUrl(url);
    }
}
