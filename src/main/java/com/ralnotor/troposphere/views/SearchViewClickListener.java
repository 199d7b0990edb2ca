/*
 * Forwards each click to onSearchViewClick on the captured SearchView, passing the clicked view
 * along.
 */
package com.ralnotor.troposphere.views;

import android.view.View;

public final class SearchViewClickListener implements View.OnClickListener {
  public final SearchView view;
  public SearchViewClickListener(final SearchView view) {
    this.view = view;
  }

  @Override
  public final void onClick(final View searchView) {
    this.view.onSearchViewClick(searchView);
  }
}
