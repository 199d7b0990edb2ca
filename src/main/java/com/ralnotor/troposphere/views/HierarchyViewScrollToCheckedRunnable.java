package com.ralnotor.troposphere.views;

/**
 * Deferred call to scrollToCheckedEntries on the captured view; carries no other state.
 */
public final class HierarchyViewScrollToCheckedRunnable implements Runnable {
  public final HierarchyView view;
  public HierarchyViewScrollToCheckedRunnable(final HierarchyView view) {
    this.view = view;
  }

  @Override
  public final void run() {
      this.view.scrollToCheckedEntries();
  }
}
