/*
 * Running this object passes the captured AppStoreController to the static
 * answerStoreDetailsListeners rather than calling an instance method.
 */
package com.ralnotor.troposphere.core.controllers;

public final class AppStoreAnswerListenersRunnable implements Runnable {
  public final AppStoreController controller;

  public AppStoreAnswerListenersRunnable(AppStoreController controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    AppStoreController.answerStoreDetailsListeners(controller);
  }
}
