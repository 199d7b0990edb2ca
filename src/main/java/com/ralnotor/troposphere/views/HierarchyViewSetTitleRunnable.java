/*
 * Holds a HierarchyView and a title string; running it passes that title, as captured at
 * construction, to the view's applyTitle.
 */
package com.ralnotor.troposphere.views;

public final class HierarchyViewSetTitleRunnable implements Runnable {
  public final HierarchyView view;
  public final String title;
  public HierarchyViewSetTitleRunnable(final HierarchyView view, final String title) {
    this.view = view;
    this.title = title;
  }

  @Override
  public final void run() {
    this.view.applyTitle(this.title);
  }
}
