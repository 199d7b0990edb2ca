/*
 * Base for search backends tied to an ActionBarController and an action URL: subclasses supply a
 * view and react to text changes, while search() does nothing unless overridden.
 */
package com.ralnotor.troposphere.actionbar;

import android.view.View;
import android.widget.EditText;

import com.ralnotor.troposphere.core.controllers.ActionBarController;

public abstract class SearchEngine {

  protected ActionBarController mController;
  protected String mActionUrl;
  protected EditText mEditText;

  public SearchEngine(ActionBarController controller, String actionUrl) {
    mActionUrl = actionUrl;
    mController = controller;
  }

  public void search(String query) {}

  public abstract View getView();

  public abstract void onTextChange(String query);

  public void setEditText(EditText editText) {
    mEditText = editText;
  }
}
