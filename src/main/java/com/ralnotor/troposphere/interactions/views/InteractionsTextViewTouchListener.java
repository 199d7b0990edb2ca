/*
 * Forwards each touch on the view it is attached to into its InteractionsTextView's
 * showSuggestionsOnTouch, whose boolean result decides whether the touch is consumed.
 */
package com.ralnotor.troposphere.interactions.views;

import android.view.MotionEvent;
import android.view.View;

public final class InteractionsTextViewTouchListener implements View.OnTouchListener {

    public final InteractionsTextView owner;

    public InteractionsTextViewTouchListener(InteractionsTextView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return owner.showSuggestionsOnTouch(v, event);
    }
}
