package com.ralnotor.troposphere.actionbar;

/**
 * Runnable that calls SearchBar.finishEndSearch on the SearchBar it holds.
 */
public final class SearchBarEndSearchRunnable implements Runnable {
    public final SearchBar searchBar;

    public SearchBarEndSearchRunnable(SearchBar searchBar) {
        this.searchBar = searchBar;
    }

    public final void run() {
        SearchBar.finishEndSearch(this.searchBar);
    }
}
