/*
 * Running this Runnable calls requestAd on the AdContainer captured at construction time.
 */
package com.ralnotor.troposphere.views;

public final class AdContainerRunnable implements Runnable {
  public final AdContainer container;
  public AdContainerRunnable(final AdContainer container) {
    this.container = container;
  }

  @Override
  public final void run() {
    this.container.requestAd();
  }
}
