/*
 * Running this Runnable calls onClearView on the HtmlView captured at construction.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewClearViewRunnable implements Runnable {
  public final HtmlView view;
  public HtmlViewClearViewRunnable(final HtmlView view) {
    this.view = view;
  }

  @Override
  public final void run() {
    this.view.onClearView();
  }
}
