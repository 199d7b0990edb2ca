/*
 * Forwards a click on the action bar view to the controller's toggleDrawer, passing the clicked
 * view along unchanged.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

public final class ActionBarClickListener implements View.OnClickListener {
  public final ActionBarController controller;

  public ActionBarClickListener(ActionBarController controller) {
    this.controller = controller;
  }

  @Override
  public final void onClick(View view) {
    controller.toggleDrawer(view);
  }
}
