/*
 * Forwards a picked date to HtmlView.onDateSet, preceded by the name captured at construction.
 */
package com.ralnotor.troposphere.views;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

public final class HtmlViewDateSetListener implements DatePickerDialog.OnDateSetListener {
  public final HtmlView view;
  public final String name;
  public HtmlViewDateSetListener(final HtmlView view, final String name) {
    this.view = view;
    this.name = name;
  }

  @Override
  public final void onDateSet(final DatePicker view, final int year, final int month, final int day) {
    // Here view is the DatePicker parameter and this.view the HtmlView; the month arrives
    // zero-based and passes through unchanged.
    this.view.onDateSet(this.name, view, year, month, day);
  }
}
