/*
 * Dialog click listener that calls HtmlView.onMessageBoxClick with the captured message, the
 * dialog, and the dialog's which value, a button constant or item index.
 */
package com.ralnotor.troposphere.views;

import android.content.DialogInterface;

public final class HtmlViewMessageBoxClickListener implements DialogInterface.OnClickListener {
  public final HtmlView view;
  public final String message;
  public HtmlViewMessageBoxClickListener(final HtmlView view, final String message) {
    this.view = view;
    this.message = message;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int id) {
    this.view.onMessageBoxClick(this.message, dialog, id);
  }
}
