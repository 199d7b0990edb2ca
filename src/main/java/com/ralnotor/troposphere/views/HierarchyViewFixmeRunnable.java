package com.ralnotor.troposphere.views;

/**
 * Deferred call to onFixme on the captured view; carries no other state.
 */
public final class HierarchyViewFixmeRunnable implements Runnable {
  public final HierarchyView view;
  public HierarchyViewFixmeRunnable(final HierarchyView view) {
    this.view = view;
  }

  @Override
  public final void run() {
      this.view.onFixme();
  }
}
