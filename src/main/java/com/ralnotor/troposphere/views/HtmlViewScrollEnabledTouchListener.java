/*
 * Stateless touch listener, shared via INSTANCE, that hands each touch to the static
 * HtmlView.onScrollEnabledTouch and returns its result, where true marks the event consumed.
 */
package com.ralnotor.troposphere.views;

import android.view.MotionEvent;
import android.view.View;

public final class HtmlViewScrollEnabledTouchListener implements View.OnTouchListener {
  public static final HtmlViewScrollEnabledTouchListener INSTANCE = new HtmlViewScrollEnabledTouchListener();
  private HtmlViewScrollEnabledTouchListener() {
  }

  @Override
  public final boolean onTouch(final View webView, final MotionEvent event) {
    return HtmlView.onScrollEnabledTouch(webView, event);
  }
}
