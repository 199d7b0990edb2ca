package com.ralnotor.troposphere.actionbar;

/**
 * Runnable that calls SearchBar._lambda$endSearch$2 on the SearchBar it holds.
 */
public final class _$$Lambda$SearchBar$13XhH3Rc7Jehu29n9pEVAEKDUt4 implements Runnable {
    public final SearchBar searchBar;

    public _$$Lambda$SearchBar$13XhH3Rc7Jehu29n9pEVAEKDUt4(SearchBar searchBar) {
        this.searchBar = searchBar;
    }

    public final void run() {
        SearchBar._lambda$endSearch$2(this.searchBar);
    }
}
