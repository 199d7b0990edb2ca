package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralnotor.troposphere.actionbar.SearchBarView;

/**
 * A one-line search field: taking the focus, or a tap while it has it, brings up the keyboard; the
 * search key lets go of the focus, and the keyboard goes with it. Its owner reads the text.
 */
public class SearchView extends AppCompatEditText {

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setOnClickListener(new SearchViewClickListener(this));
        setOnEditorActionListener(new SearchViewEditorActionListener(this));
        setOnFocusChangeListener(new SearchViewFocusChangeListener(this));
    }

    void onSearchViewClick(View searchView) {
        post(new SearchViewShowKeyboardRunnable(this));
    }

    void onFocusChanged(View target, boolean hasFocus) {
        if (hasFocus) {
            post(new SearchViewShowKeyboardRunnable(this));
        } else {
            SearchBarView.hideInputMethod(target);
        }
    }

    /**
     * The keyboard shows once the field holds the focus.
     */
    void showKeyboard() {
        SearchBarView.showInputMethod(this);
    }

    boolean onEditorAction(TextView target, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        post(new SearchViewRunnable(this));
        return true;
    }

    static void releaseFocus(SearchView view) {
        view.clearFocus();
    }
}
