/*
 * Captures a HierarchyView plus a column type, JSON array, name and value; running it passes those
 * four values, in that order, to applyColumnData.
 */
package com.ralnotor.troposphere.views;

import org.jsonmap.JSONArray;

public final class HierarchyViewSetColumnDataRunnable implements Runnable {
  public final HierarchyView view;
  public final HierarchyView.ColumnType type;
  public final JSONArray array;
  public final String name;
  public final String value;
  public HierarchyViewSetColumnDataRunnable(final HierarchyView view, final HierarchyView.ColumnType type, final JSONArray array, final String name, final String value) {
    this.view = view;
    this.type = type;
    // The array reference is stored, not copied, so later edits show up when run executes.
    this.array = array;
    this.name = name;
    this.value = value;
  }

  @Override
  public final void run() {
      this.view.applyColumnData(this.type, this.array, this.name, this.value);
  }
}
