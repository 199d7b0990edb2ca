/*
 * Holds a HierarchyView and a flag fixed at construction; running it calls applyIsTwoLevel with
 * that captured flag.
 */
package com.ralnotor.troposphere.views;

public final class HierarchyViewSetIsTwoLevelRunnable implements Runnable {
  public final HierarchyView view;
  public final boolean isTwoLevel;
  public HierarchyViewSetIsTwoLevelRunnable(final HierarchyView view, final boolean isTwoLevel) {
    this.view = view;
    this.isTwoLevel = isTwoLevel;
  }

  @Override
  public final void run() {
      this.view.applyIsTwoLevel(this.isTwoLevel);
  }
}
