/*
 * Reports a dialog's dismissal to the captured HtmlView by calling onDatePickerDismissed with the
 * dismissed DialogInterface.
 */
package com.ralnotor.troposphere.views;

import android.content.DialogInterface;

public final class HtmlViewDismissListener implements DialogInterface.OnDismissListener {
  public final HtmlView view;
  public HtmlViewDismissListener(final HtmlView view) {
    this.view = view;
  }

  @Override
  public final void onDismiss(final DialogInterface dialog) {
    this.view.onDatePickerDismissed(dialog);
  }
};
