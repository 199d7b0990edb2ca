/*
 * Carries a URL string to an HtmlView; running it calls doHandleUrl with the URL captured at
 * construction.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewHandleUrlRunnable implements Runnable {
  public final HtmlView view;
  public final String url;
  public HtmlViewHandleUrlRunnable(final HtmlView view, final String url) {
    this.view = view;
    this.url = url;
  }

  @Override
  public final void run() {
    this.view.doHandleUrl(this.url);
  }
}
