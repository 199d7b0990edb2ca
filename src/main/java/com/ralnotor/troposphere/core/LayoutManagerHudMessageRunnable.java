/*
 * Captures a layout manager and a message so that the manager's showPostedHudMessage can run
 * later, from whatever queue runs this Runnable.
 */
package com.ralnotor.troposphere.core;

public final class LayoutManagerHudMessageRunnable implements Runnable {
  public final LayoutManager manager;

  public final String message;

  public LayoutManagerHudMessageRunnable(LayoutManager manager, String message) {
    this.manager = manager;
    this.message = message;
  }

  @Override
  public final void run() {
    manager.showPostedHudMessage(message);
  }
}
