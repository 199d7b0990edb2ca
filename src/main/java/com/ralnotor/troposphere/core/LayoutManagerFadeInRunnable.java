package com.ralnotor.troposphere.core;

import android.view.View;

/**
 * Captures the manager and view so the fade-in call can run later.
 */
public final class LayoutManagerFadeInRunnable implements Runnable {
  public final LayoutManager manager;

  public final View view;

  public LayoutManagerFadeInRunnable(LayoutManager manager, View view) {
    this.manager = manager;
    this.view = view;
  }

  @Override
  public final void run() {
    manager._lambda$fadeInContent$3$LayoutManager(view);
  }
}
