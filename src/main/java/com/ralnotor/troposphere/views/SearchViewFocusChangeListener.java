/*
 * Forwards focus changes to SearchView.onFocusChanged, passing the view whose focus changed and
 * whether it now has focus.
 */
package com.ralnotor.troposphere.views;

import android.view.View;

public final class SearchViewFocusChangeListener implements View.OnFocusChangeListener {
  public final SearchView view;
  public SearchViewFocusChangeListener(final SearchView view) {
    this.view = view;
  }

  @Override
  public final void onFocusChange(final View target, final boolean hasFocus) {
    this.view.onFocusChanged(target, hasFocus);
  }
}
