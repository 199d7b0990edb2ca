/*
 * Forwards every key event from a dialog to the layout manager's onModalDialogKey, and returns its
 * result, which tells the dialog whether the key was consumed.
 */
package com.ralnotor.troposphere.core;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class LayoutManagerKeyListener implements DialogInterface.OnKeyListener {
  public final LayoutManager manager;

  public LayoutManagerKeyListener(LayoutManager manager) {
    this.manager = manager;
  }

  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    return manager.onModalDialogKey(dialog, keyCode, event);
  }
}
