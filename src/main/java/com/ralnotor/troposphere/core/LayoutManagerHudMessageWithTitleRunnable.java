package com.ralnotor.troposphere.core;

/**
 * Captures the manager, message and title so the titled HUD message call can run later on the
 * manager.
 */
public final class LayoutManagerHudMessageWithTitleRunnable implements Runnable {
  public final LayoutManager manager;

  public final String message;

  public final String title;

  public LayoutManagerHudMessageWithTitleRunnable(LayoutManager manager, String message,
                                                  String title) {
    this.manager = manager;
    this.message = message;
    this.title = title;
  }

  @Override
  public final void run() {
    manager._lambda$showHudMessage$2$LayoutManager(message, title);
  }
}
