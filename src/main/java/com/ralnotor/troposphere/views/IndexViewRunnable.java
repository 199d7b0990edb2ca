package com.ralnotor.troposphere.views;

/**
 * Hands the captured view to IndexViewSelectFirst.selectFirstEntry when run.
 */
public final class IndexViewRunnable implements Runnable {
  public final IndexView view;
  public IndexViewRunnable(final IndexView view) {
    this.view = view;
  }

  @Override
  public final void run() {
    IndexViewSelectFirst.selectFirstEntry(this.view);
  }
};
