/*
 * Running this Runnable calls onProgressUpdated on the HtmlView.ScrollUpdater captured at
 * construction; it carries no other state.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewScrollUpdaterProgressRunnable implements Runnable {
  public final HtmlView.ScrollUpdater updater;
  public HtmlViewScrollUpdaterProgressRunnable(final HtmlView.ScrollUpdater updater) {
    this.updater = updater;
  }

  @Override
  public final void run() {
    this.updater.onProgressUpdated();
  }
};
