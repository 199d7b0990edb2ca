/*
 * A default setProvider wires the EditText to a search provider through three listener classes,
 * and each one calls back into a static helper here. On focus, showOrEndSearch shows the
 * provider's results. When focus is lost, it ends the provider's search and then the bar's:
 * endSearch posts a runnable through the controller, and finishEndSearch then clears the overlay,
 * hands back presses to the navigation manager and calls onSearchEnded. Implementations supply the
 * field, store the current watcher and give access to the controller.
 */
package com.ralnotor.troposphere.actionbar;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.utils.SearchManager;

/**
 * The action bar's search field. A provider fed through setProvider gets every text change and
 * the IME action; the field taking the focus shows the provider's results, losing it ends the
 * search.
 */
public interface SearchBar {

    void clear();

    void collapse(boolean animate);

    void expand(boolean animate, boolean needFocus);

    ActionBarController getController();

    Object getSearchContext();

    EditText getSearchView();

    TextWatcher getTextListener();

    void onSearchEnded();

    void setBg(Drawable drawable);

    void setHint(CharSequence text);

    void setLogoIcon(Drawable drawable);

    void setSearchContext(Object context);

    void setSearchIcon(Drawable drawable);

    void setSearchMode(String value);

    void setTextListener(TextWatcher watcher);

    void show(SearchManager.SearchProvider provider);

    void updateClearButtonVisibility();

    /**
     * Hands the field to the provider: text changes, the IME action it asks for and the focus.
     */
    default void setProvider(SearchManager.SearchProvider provider) {
        EditText editText = getSearchView();
        // The previous provider's watcher is removed first; otherwise both providers would receive
        // every text change.
        if (getTextListener() != null) {
            editText.removeTextChangedListener(getTextListener());
        }
        setTextListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButtonVisibility();
                // The provider receives the whole current text after each edit, not just the
                // change.
                provider.textChanged(s.toString());
            }
        });
        editText.addTextChangedListener(getTextListener());
        // searchOnImeAction accepts only this same action id, so the field's action button and the
        // search trigger stay in step.
        editText.setImeOptions(provider.getImeOptions());
        editText.setOnFocusChangeListener(new SearchBarFocusChangeListener(this, provider));
        editText.setOnEditorActionListener(new SearchBarEditorActionListener(this, provider, editText));
        updateClearButtonVisibility();
    }

    static void showOrEndSearch(SearchBar searchBar, SearchManager.SearchProvider provider, View view, boolean hasFocus) {
        if (hasFocus) {
            searchBar.show(provider);
        } else {
            // The provider ends its search first, then the bar tears down its own UI.
            provider.endSearch();
            searchBar.endSearch();
        }
    }

    static boolean searchOnImeAction(SearchBar searchBar, SearchManager.SearchProvider provider, EditText editText,
            TextView textView, int actionId, KeyEvent keyEvent) {
        // For example, with a provider whose options are IME_ACTION_SEARCH (3), action 3 searches
        // and returns true; any other id returns false, leaving the system's default handling.
        if (actionId != provider.getImeOptions()) {
            return false;
        }
        provider.search(editText.getText().toString());
        return true;
    }

    /**
     * Once the field has let go, the results overlay goes and back presses return to the pages.
     */
    default void endSearch() {
        // The teardown is deferred through the controller's post rather than done inside the focus
        // callback.
        getController().post(new SearchBarEndSearchRunnable(this));
    }

    static void finishEndSearch(SearchBar searchBar) {
        ActionBarController controller = searchBar.getController();
        controller.manager.getLayoutManager().clearOverlay();
        // Back presses return to the navigation manager, replacing whatever handler the search had
        // set.
        controller.getActivity().setBackHandler(controller.manager);
        searchBar.onSearchEnded();
    }

    default void setSoftInputMode(int mode) {
        getController().manager.getLayoutManager().setSoftInputMode(mode);
    }
}
