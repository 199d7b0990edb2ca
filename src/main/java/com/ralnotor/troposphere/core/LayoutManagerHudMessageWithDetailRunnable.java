package com.ralnotor.troposphere.core;

/**
 * Captures the manager, message and detail message so the HUD message call can run later on the
 * manager.
 */
public final class LayoutManagerHudMessageWithDetailRunnable implements Runnable {
  public final LayoutManager manager;

  public final String message;

  public final String detailMessage;

  public LayoutManagerHudMessageWithDetailRunnable(LayoutManager manager, String message,
                                                   String detailMessage) {
    this.manager = manager;
    this.message = message;
    this.detailMessage = detailMessage;
  }

  @Override
  public final void run() {
    manager.showPostedHudMessage(message, detailMessage);
  }
}
