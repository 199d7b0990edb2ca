/*
 * Running this Runnable calls requestLayout on the captured PinnedHeaderListView, scheduling a new
 * layout pass for it.
 */
package com.ralnotor.troposphere.views;

public final class PinnedHeaderListViewRunnable implements Runnable {
  public final PinnedHeaderListView view;
  public PinnedHeaderListViewRunnable(final PinnedHeaderListView view) {
    this.view = view;
  }

  @Override
  public final void run() {
    this.view.requestLayout();
  }
}
