package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.core.NavigationManager;

/**
 * Captures action and listener when built. run() passes both, unchanged, to the controller.
 */
public final class AppStoreHandleActionRunnable implements Runnable {
  public final AppStoreController controller;
  public final String action;
  public final NavigationManager.ActionRequestListener listener;

  public AppStoreHandleActionRunnable(AppStoreController controller, String action,
      NavigationManager.ActionRequestListener listener) {
    this.controller = controller;
    this.action = action;
    this.listener = listener;
  }

  @Override
  public final void run() {
    controller._lambda$handleAction$1$AppStoreController(action, listener);
  }
}
