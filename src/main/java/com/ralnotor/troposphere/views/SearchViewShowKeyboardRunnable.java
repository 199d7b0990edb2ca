package com.ralnotor.troposphere.views;

/**
 * Defers showKeyboard on the captured search view until run is called.
 */
public final class SearchViewShowKeyboardRunnable implements Runnable {
  public final SearchView view;
  public SearchViewShowKeyboardRunnable(final SearchView view) {
    this.view = view;
  }

  @Override
  public final void run() {
    this.view.showKeyboard();
  }
}
