package com.ralnotor.troposphere.indexsearchprovider;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that also tells of taps that hit no row (below the last one): those go to its
 * OnNoItemClickListener.
 */
public class CustomListView extends ListView {

    public interface OnNoItemClickListener {
        void onNoItemClicked();
    }

    private OnNoItemClickListener onNoItemClickListener;

    public CustomListView(Context context) {
        super(context);
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        onNoItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onNoItemClickListener != null
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
            onNoItemClickListener.onNoItemClicked();
        }
        return super.onTouchEvent(event);
    }
}
