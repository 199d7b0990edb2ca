/*
 * Stateless touch listener, shared via INSTANCE, that hands each touch to the static
 * HtmlView.onInitTouch and returns its consumed flag.
 */
package com.ralnotor.troposphere.views;

import android.view.MotionEvent;
import android.view.View;

public final class HtmlViewInitTouchListener implements View.OnTouchListener {
  public static final HtmlViewInitTouchListener INSTANCE = new HtmlViewInitTouchListener();
  /**
   * Private, so INSTANCE is the only instance.
   */
  private HtmlViewInitTouchListener() {
  }

  @Override
  public final boolean onTouch(final View webView, final MotionEvent event) {
    return HtmlView.onInitTouch(webView, event);
  }
}
