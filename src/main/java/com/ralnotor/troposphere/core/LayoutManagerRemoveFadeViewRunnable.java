package com.ralnotor.troposphere.core;

import android.view.View;

/**
 * Captures the manager and view so the fade view can be removed once its fade ends.
 */
public final class LayoutManagerRemoveFadeViewRunnable implements Runnable {
  public final LayoutManager manager;

  public final View view;

  public LayoutManagerRemoveFadeViewRunnable(LayoutManager manager, View view) {
    this.manager = manager;
    this.view = view;
  }

  @Override
  public final void run() {
    manager.removeFadeView(view);
  }
}
