/*
 * Running this Runnable calls onShowIndicator on the captured FrameLoadingIndicator, so that call
 * can be scheduled and made later.
 */
package com.ralnotor.troposphere.views;

public final class FrameLoadingIndicatorRunnable implements Runnable {
  public final FrameLoadingIndicator indicator;
  public FrameLoadingIndicatorRunnable(final FrameLoadingIndicator indicator) {
    this.indicator = indicator;
  }

  @Override
  public final void run() {
    this.indicator.onShowIndicator();
  }
}
