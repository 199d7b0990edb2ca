/*
 * Wraps one requestStoreDetails call for a single product as a Runnable, fixing product and
 * listener when built so a later run asks about exactly that product.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.core.NavigationManager;

/**
 * Captures product and listener when built. run() passes both, unchanged, to the controller.
 */
public final class AppStoreRequestStoreDetailsRunnable implements Runnable {
  public final AppStoreController controller;
  public final String product;
  public final NavigationManager.ActionRequestListener listener;

  public AppStoreRequestStoreDetailsRunnable(AppStoreController controller, String product,
      NavigationManager.ActionRequestListener listener) {
    this.controller = controller;
    this.product = product;
    this.listener = listener;
  }

  @Override
  public final void run() {
    // Nothing is checked here: a null product or listener reaches the controller as given.
    controller.requestStoreDetails(product, listener);
  }
}
