/*
 * Holds a base URL and a data string for an HtmlView; running it calls loadDataWithBaseUrlInternal
 * with both, base URL first, as captured at construction.
 */
package com.ralnotor.troposphere.views;

public final class HtmlViewLoadDataRunnable implements Runnable {
  public final HtmlView view;
  public final String baseUrl;
  public final String data;
  public HtmlViewLoadDataRunnable(final HtmlView view, final String baseUrl, final String data) {
    this.view = view;
    this.baseUrl = baseUrl;
    this.data = data;
  }

  @Override
  public final void run() {
    this.view.loadDataWithBaseUrlInternal(this.baseUrl, this.data);
  }
}
