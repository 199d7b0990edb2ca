/*
 * Captures an HtmlView.ScrollUpdater with a current and a target Y position; running it calls
 * applyScrollToY with both values, current first, exactly as captured.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewScrollToYRunnable implements Runnable {
  public final HtmlView.ScrollUpdater updater;
  public final int currentY;
  public final int targetY;
  public HtmlViewScrollToYRunnable(final HtmlView.ScrollUpdater updater, final int currentY, final int targetY) {
    this.updater = updater;
    this.currentY = currentY;
    this.targetY = targetY;
  }

  @Override
  public final void run() {
    this.updater.applyScrollToY(this.currentY, this.targetY);
  }
}
