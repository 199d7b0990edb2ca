/*
 * Running this Runnable calls onDestroy on the HtmlView captured at construction.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewDestroyRunnable implements Runnable {
  public final HtmlView view;
  public HtmlViewDestroyRunnable(final HtmlView view) {
    this.view = view;
  }

  @Override
  public final void run() {
      this.view.onDestroy();
  }
}
