/*
 * Carries a URL to an HtmlView; running it calls onUrl with the URL captured at construction.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewUrlRunnable implements Runnable {
  public final HtmlView view;
  public final String url;
  public HtmlViewUrlRunnable(final HtmlView view, final String url) {
    this.view = view;
    this.url = url;
  }

  @Override
  public final void run() {
    this.view.onUrl(this.url);
  }
}
