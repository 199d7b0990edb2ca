/*
 * Wraps one requestAllStoreDetails call as a Runnable so it can run later or on another thread;
 * controller and listener are fixed at construction and cannot be changed afterwards.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.core.NavigationManager;

/**
 * Captures the listener when built. run() passes it, unchanged, to the controller.
 */
public final class AppStoreRequestAllStoreDetailsRunnable implements Runnable {
  public final AppStoreController controller;
  public final NavigationManager.ActionRequestListener listener;

  public AppStoreRequestAllStoreDetailsRunnable(AppStoreController controller,
      NavigationManager.ActionRequestListener listener) {
    this.controller = controller;
    this.listener = listener;
  }

  @Override
  public final void run() {
    // Each run repeats the same request with the same listener.
    controller.requestAllStoreDetails(listener);
  }
}
