package com.ralnotor.troposphere.views;

/**
 * Hands the captured view to IndexView$1$1.runWithView when run.
 */
public final class IndexViewRunnable implements Runnable {
  public final IndexView view;
  public IndexViewRunnable(final IndexView view) {
    this.view = view;
  }

  @Override
  public final void run() {
    IndexView$1$1.runWithView(this.view);
  }
};
