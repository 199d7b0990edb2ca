/*
 * Defers a call to the static ActionBarController.showOrHideToolbar with the captured view and
 * action string until this Runnable runs.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

public final class ActionBarHandleActionRunnable implements Runnable {
  public final View view;
  public final String action;

  public ActionBarHandleActionRunnable(View view, String action) {
    this.view = view;
    this.action = action;
  }

  @Override
  public final void run() {
    ActionBarController.showOrHideToolbar(view, action);
  }
}
