package com.ralnotor.troposphere.views;

/**
 * Runs the static SearchView.releaseFocus on the captured view when run.
 */
public final class SearchViewRunnable implements Runnable {
  public final SearchView view;
  public SearchViewRunnable(final SearchView view) {
    this.view = view;
  }

  @Override
  public final void run() {
    SearchView.releaseFocus(this.view);
  }
};
