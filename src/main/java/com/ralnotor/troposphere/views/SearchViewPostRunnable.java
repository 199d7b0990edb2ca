package com.ralnotor.troposphere.views;

/**
 * Defers onPost on the captured search view until run is called.
 */
public final class SearchViewPostRunnable implements Runnable {
  public final SearchView view;
  public SearchViewPostRunnable(final SearchView view) {
    this.view = view;
  }

  @Override
  public final void run() {
    this.view.onPost();
  }
}
