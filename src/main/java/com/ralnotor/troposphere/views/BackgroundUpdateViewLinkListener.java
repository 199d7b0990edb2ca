/*
 * Adapts a BackgroundUpdateView to the link listener interface: each linkClicked call hands the
 * clicked URL string unchanged to the view's onLinkClicked.
 */
package com.ralnotor.troposphere.views;

import com.ralnotor.troposphere.utils.html.LinkMovementMethod;

public final class BackgroundUpdateViewLinkListener implements LinkMovementMethod.TextViewLinkListener {
  public final BackgroundUpdateView view;
  public BackgroundUpdateViewLinkListener(final BackgroundUpdateView view) {
    this.view = view;
  }

  @Override
  public final void linkClicked(final String url) {
    this.view.onLinkClicked(url);
  }
};
