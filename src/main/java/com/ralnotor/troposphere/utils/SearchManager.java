/*
 * Keeps one process-wide registry that maps a string key to a SearchProvider, so callers look up
 * the provider for a key and drive its search callbacks. Every callback has a default, so an
 * implementation overrides only the hooks it needs.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.HashMap;

public class SearchManager {

    private static SearchManager instance = new SearchManager();

    /**
     * Registering a key that is already present replaces its earlier provider; a key that was
     * never registered yields null from getProvider.
     */
    private HashMap<String, SearchProvider> providers = new HashMap<String, SearchProvider>(5);


    public static SearchManager getInstance() {
        return instance;
    }

    private SearchManager() {
        // empty
    }

    public SearchProvider getProvider(String provider) {
        return providers.get(provider);
    }

    public void setProvider(String provider, SearchProvider searchProvider) {
        providers.put(provider, searchProvider);
    }

    public static interface SearchProvider {

        default void startSearch(ViewGroup toolbar, Object target, EditText text2Search) {
            // optional implement to turn toolbar into search mode
        }

        default void endSearch() {
            // end search
        }

        /**
         * Unless overridden, the IME action requested for the search field is Done.
         */
        default int getImeOptions() {
            return EditorInfo.IME_ACTION_DONE;
        }

        default void setBackground(View parent, Drawable background) {
            // default don't set background
        }

        default void textChanged(String text) {
            // option search on text change
        }

        default void search(String text) {
            // option search on action done
        }

    }

}
