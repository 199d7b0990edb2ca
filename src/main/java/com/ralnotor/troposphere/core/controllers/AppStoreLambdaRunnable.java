package com.ralnotor.troposphere.core.controllers;

/**
 * Passes the captured controller as the argument to a static method.
 */
public final class AppStoreLambdaRunnable implements Runnable {
  public final AppStoreController controller;

  public AppStoreLambdaRunnable(AppStoreController controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    AppStoreController._lambda$gScdlhqvCAWWxDDRFzyyhRqZ_cc(controller);
  }
}
