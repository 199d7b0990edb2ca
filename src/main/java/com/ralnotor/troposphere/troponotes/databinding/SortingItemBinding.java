/*
 * Declares the bound views and variables of the sorting_item layout, which a subclass fills in and
 * binds, and offers static factories that inflate that layout or bind an existing view to it.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.model.SortingItem;

public abstract class SortingItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView arrow;

  @NonNull
  public final ImageView bullet;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView text;

  /**
   * Variable values stored by the subclass setters and returned by the getters below.
   */
  @Bindable
  protected SortingItem mItem;

  @Bindable
  protected Integer mBulletMargin;

  @Bindable
  protected TropoNotesController mController;

  /**
   * The views arrive already located; _localFieldCount sets how many observables the binding may
   * register.
   */
  protected SortingItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView arrow, ImageView bullet, View divider, TextView text) {
    super(_bindingComponent, _root, _localFieldCount);
    this.arrow = arrow;
    this.bullet = bullet;
    this.divider = divider;
    this.text = text;
  }

  public abstract void setItem(@Nullable SortingItem item);

  @Nullable
  public SortingItem getItem() {
    return mItem;
  }

  public abstract void setBulletMargin(@Nullable Integer bulletMargin);

  @Nullable
  public Integer getBulletMargin() {
    return mBulletMargin;
  }

  public abstract void setController(@Nullable TropoNotesController controller);

  @Nullable
  public TropoNotesController getController() {
    return mController;
  }

  /**
   * Uses the app-wide default binding component; root and attachToRoot are passed on to inflation
   * of R.layout.sorting_item.
   */
  @NonNull
  public static SortingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SortingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SortingItemBinding>inflateInternal(inflater, R.layout.sorting_item, root, attachToRoot, component);
  }

  @NonNull
  public static SortingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SortingItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent is given, so the inflated view is not attached to anything.
    return ViewDataBinding.<SortingItemBinding>inflateInternal(inflater, R.layout.sorting_item, null, false, component);
  }

  /**
   * Wraps a view that was already inflated from sorting_item and returns its binding, using the
   * default component.
   */
  public static SortingItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SortingItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (SortingItemBinding)bind(component, view, R.layout.sorting_item);
  }
}
