/*
 * Holds a controller and a menu so that running this object calls the controller's fillOptionsMenu
 * on exactly that menu.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.Menu;

public final class ActionBarCreateOptionsMenuRunnable implements Runnable {
  public final ActionBarController controller;
  public final Menu menu;

  public ActionBarCreateOptionsMenuRunnable(ActionBarController controller, Menu menu) {
    this.controller = controller;
    this.menu = menu;
  }

  @Override
  public final void run() {
    controller.fillOptionsMenu(menu);
  }
}
