/*
 * Captures a controller so that its invalidateAfterMessage can be run later through the Runnable
 * interface.
 */
package com.ralnotor.troposphere.core.controllers;

public final class ActionBarInvalidateMessageRunnable implements Runnable {
  public final ActionBarController controller;

  public ActionBarInvalidateMessageRunnable(ActionBarController controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    controller.invalidateAfterMessage();
  }
}
