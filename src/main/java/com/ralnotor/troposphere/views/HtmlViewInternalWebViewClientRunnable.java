/*
 * Carries a URL to an HtmlView.InternalWebViewClient; running it calls that client's
 * onShouldOverrideUrlLoading with the URL captured at construction, so the call can be made later.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewInternalWebViewClientRunnable implements Runnable {
  public final HtmlView.InternalWebViewClient client;
  public final String url;
  public HtmlViewInternalWebViewClientRunnable(final HtmlView.InternalWebViewClient client, final String url) {
    this.client = client;
    this.url = url;
  }

  @Override
  public final void run() {
    this.client.onShouldOverrideUrlLoading(this.url);
  }
}
