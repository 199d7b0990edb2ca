/*
 * Captures a controller so that running this object calls its expandSearchBar and nothing else.
 */
package com.ralnotor.troposphere.core.controllers;

public final class ActionBarRequestFocusOnSearchRunnable implements Runnable {
  public final ActionBarController controller;

  public ActionBarRequestFocusOnSearchRunnable(ActionBarController controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    controller.expandSearchBar();
  }
}
