package com.ralnotor.troposphere.actionbar;

import android.view.View;

import com.ralnotor.troposphere.utils.SearchManager;

/**
 * Focus listener that passes the stored SearchBar and provider, along with the view and focus
 * flag, to SearchBar._lambda$setProvider$0.
 */
public final class _$$Lambda$SearchBar$J9VY5PtiIRDdvXGQc5ehOmLhGPs implements View.OnFocusChangeListener {
    public final SearchBar searchBar;
    public final SearchManager.SearchProvider searchProvider;

    public _$$Lambda$SearchBar$J9VY5PtiIRDdvXGQc5ehOmLhGPs(SearchBar searchBar, SearchManager.SearchProvider searchProvider) {
        this.searchBar = searchBar;
        this.searchProvider = searchProvider;
    }

    public final void onFocusChange(View view, boolean hasFocus) {
        SearchBar._lambda$setProvider$0(this.searchBar, this.searchProvider, view, hasFocus);
    }
}
