package com.ralnotor.troposphere.core;

import com.ralnotor.troposphere.views.HtmlView;

/**
 * Captures the view, data and base URL so that Controller.loadDataInView can run later with
 * them.
 */
public final class ControllerLoadDataRunnable implements Runnable {
  public final HtmlView view;

  public final String data;

  public final String baseUrl;

  public ControllerLoadDataRunnable(HtmlView view, String data, String baseUrl) {
    this.view = view;
    this.data = data;
    this.baseUrl = baseUrl;
  }

  @Override
  public final void run() {
    Controller.loadDataInView(view, data, baseUrl);
  }
}
