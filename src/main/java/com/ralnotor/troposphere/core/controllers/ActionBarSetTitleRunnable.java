/*
 * Captures a controller and a title string so that running this object calls showTitle with that
 * title on the controller.
 */
package com.ralnotor.troposphere.core.controllers;

public final class ActionBarSetTitleRunnable implements Runnable {
  public final ActionBarController controller;
  public final String title;

  public ActionBarSetTitleRunnable(ActionBarController controller, String title) {
    this.controller = controller;
    this.title = title;
  }

  @Override
  public final void run() {
    controller.showTitle(title);
  }
}
