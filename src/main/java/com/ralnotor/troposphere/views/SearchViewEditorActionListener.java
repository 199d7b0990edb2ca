/*
 * Forwards editor actions to SearchView.onEditorAction and returns its result, true meaning
 * handled; the KeyEvent is null when no key triggered the action.
 */
package com.ralnotor.troposphere.views;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SearchViewEditorActionListener implements TextView.OnEditorActionListener {
  public final SearchView view;
  public SearchViewEditorActionListener(final SearchView view) {
    this.view = view;
  }

  @Override
  public final boolean onEditorAction(final TextView target, final int actionId, final KeyEvent event) {
    return this.view.onEditorAction(target, actionId, event);
  }
}
