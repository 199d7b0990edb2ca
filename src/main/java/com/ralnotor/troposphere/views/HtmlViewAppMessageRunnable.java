/*
 * Carries a message string to an HtmlView; running it calls handleAppMessage with the message
 * captured at construction.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewAppMessageRunnable implements Runnable {
  public final HtmlView view;
  public final String message;
  public HtmlViewAppMessageRunnable(final HtmlView view, final String message) {
    this.view = view;
    this.message = message;
  }

  @Override
  public final void run() {
    this.view.handleAppMessage(this.message);
  }
}
