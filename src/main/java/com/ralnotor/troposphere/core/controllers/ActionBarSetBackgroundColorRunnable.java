/*
 * Holds a view group and a view so that running this object passes both to the static
 * ActionBarController.removeOldColorLayers.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;
import android.view.ViewGroup;

public final class ActionBarSetBackgroundColorRunnable implements Runnable {
  public final ViewGroup group;
  public final View view;

  public ActionBarSetBackgroundColorRunnable(ViewGroup group, View view) {
    this.group = group;
    this.view = view;
  }

  @Override
  public final void run() {
    ActionBarController.removeOldColorLayers(group, view);
  }
}
