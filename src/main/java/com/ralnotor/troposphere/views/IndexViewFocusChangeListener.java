/*
 * Forwards focus changes to IndexView.onFocusChanged, passing the view whose focus changed and
 * whether it now has focus.
 */
package com.ralnotor.troposphere.views;

import android.view.View;

public final class IndexViewFocusChangeListener implements View.OnFocusChangeListener {
  public final IndexView view;
  public IndexViewFocusChangeListener(final IndexView view) {
    this.view = view;
  }

  @Override
  public final void onFocusChange(final View target, final boolean hasFocus) {
    this.view.onFocusChanged(target, hasFocus);
  }
}
