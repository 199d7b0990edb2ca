/*
 * Implements the custom list view's callback for a click that lands on no item, forwarding it to
 * the controller's passClickToResultsArea with no arguments.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.indexsearchprovider.CustomListView;

public final class IndexSearchProviderNoItemClickListener implements CustomListView.OnNoItemClickListener {
  public final IndexSearchProviderController controller;

  public IndexSearchProviderNoItemClickListener(IndexSearchProviderController controller) {
    this.controller = controller;
  }

  @Override
  public final void onNoItemClicked() {
    controller.passClickToResultsArea();
  }
}
