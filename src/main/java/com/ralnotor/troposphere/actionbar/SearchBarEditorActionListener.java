package com.ralnotor.troposphere.actionbar;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotor.troposphere.utils.SearchManager;

/**
 * Editor-action listener that forwards to SearchBar.searchOnImeAction with the stored bar,
 * provider and EditText. Its return value decides whether the action counts as handled.
 */
public final class SearchBarEditorActionListener implements TextView.OnEditorActionListener {
    public final SearchBar searchBar;
    public final SearchManager.SearchProvider searchProvider;
    public final EditText editText;

    public SearchBarEditorActionListener(SearchBar searchBar, SearchManager.SearchProvider searchProvider, EditText editText) {
        this.searchBar = searchBar;
        this.searchProvider = searchProvider;
        this.editText = editText;
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return SearchBar.searchOnImeAction(this.searchBar, this.searchProvider, this.editText, textView, actionId, keyEvent);
    }
}
