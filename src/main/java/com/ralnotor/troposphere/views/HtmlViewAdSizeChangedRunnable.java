/*
 * Carries an int size to an HtmlView; running it calls onAdSizeChanged with the size captured at
 * construction.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewAdSizeChangedRunnable implements Runnable {
  public final HtmlView view;
  public final int size;
  public HtmlViewAdSizeChangedRunnable(final HtmlView view, final int size) {
    this.view = view;
    this.size = size;
  }

  @Override
  public final void run() {
    this.view.onAdSizeChanged(this.size);
  }
}
