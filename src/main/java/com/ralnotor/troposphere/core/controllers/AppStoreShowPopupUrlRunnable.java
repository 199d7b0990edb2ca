/*
 * Running this object calls openDiscountPopup on the captured AppStoreController and does nothing
 * else.
 */
package com.ralnotor.troposphere.core.controllers;

public final class AppStoreShowPopupUrlRunnable implements Runnable {
  public final AppStoreController controller;

  public AppStoreShowPopupUrlRunnable(AppStoreController controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    controller.openDiscountPopup();
  }
}
