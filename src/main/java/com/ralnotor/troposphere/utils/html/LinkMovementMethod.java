/*
 * Turns a finished tap on a TextView into a URL for the listener. The touch point is mapped
 * through the text layout to a character offset, and the first URLSpan covering that offset is
 * used. Other actions, taps on no link and views not yet laid out fall back to the platform's
 * handling.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Follows the links in a TextView's text: a tap on a link hands its URL to the listener instead of
 * opening it through Android.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

    public interface TextViewLinkListener {
        void linkClicked(String url);
    }

    private final TextViewLinkListener listener;

    public LinkMovementMethod(TextViewLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            // Touch coordinates are relative to the view, so padding is subtracted and scroll
            // added to reach layout coordinates: a tap at y 50 with top padding 10 and scrollY 100
            // lands at layout y 140.
            int line = layout.getLineForVertical((int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY());
            int offset = layout.getOffsetForHorizontal(line, event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX());
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                listener.linkClicked(links[0].getURL());
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
