/*
 * Captures an error controller, a cache response and a detail flag so that running this object
 * calls showError with exactly those two values; since all fields are final, each instance replays
 * one fixed call.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;

public final class ErrorControllerShowErrorRunnable implements Runnable {
  public final ErrorController controller;
  public final CacheResponse response;
  public final boolean detailed;

  public ErrorControllerShowErrorRunnable(ErrorController controller, CacheResponse response,
      boolean detailed) {
    this.controller = controller;
    this.response = response;
    this.detailed = detailed;
  }

  @Override
  public final void run() {
    controller.showError(response, detailed);
  }
}
