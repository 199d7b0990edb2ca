package com.ralnotor.troposphere.actionbar;

import android.view.View;

import com.ralnotor.troposphere.utils.SearchManager;

/**
 * Focus listener that passes the stored SearchBar and provider, along with the view and focus
 * flag, to SearchBar.showOrEndSearch.
 */
public final class SearchBarFocusChangeListener implements View.OnFocusChangeListener {
    public final SearchBar searchBar;
    public final SearchManager.SearchProvider searchProvider;

    public SearchBarFocusChangeListener(SearchBar searchBar, SearchManager.SearchProvider searchProvider) {
        this.searchBar = searchBar;
        this.searchProvider = searchProvider;
    }

    public final void onFocusChange(View view, boolean hasFocus) {
        SearchBar.showOrEndSearch(this.searchBar, this.searchProvider, view, hasFocus);
    }
}
