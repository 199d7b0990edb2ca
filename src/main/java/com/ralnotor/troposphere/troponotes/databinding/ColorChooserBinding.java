package com.ralnotor.troposphere.troponotes.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the color_chooser layout, included by notes_edit_view. The layout has no
 * variables; its root holds the colour swatches.
 */
public abstract class ColorChooserBinding extends ViewDataBinding {

  protected ColorChooserBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
