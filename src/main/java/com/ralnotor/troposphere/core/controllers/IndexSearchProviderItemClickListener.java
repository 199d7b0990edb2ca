/*
 * Adapts a list's item-click callback to the controller: every argument Android supplies (parent,
 * clicked view, position, row id) is passed unchanged to openEntry.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;
import android.widget.AdapterView;

public final class IndexSearchProviderItemClickListener implements AdapterView.OnItemClickListener {
  public final IndexSearchProviderController controller;

  public IndexSearchProviderItemClickListener(IndexSearchProviderController controller) {
    this.controller = controller;
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    controller.openEntry(parent, view, position, id);
  }
}
