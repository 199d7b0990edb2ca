/*
 * Declares the typed handle to the inflated notes editor. Final fields give direct access to each
 * view that has an id, and the protected fields hold the four variables that the layout
 * expressions read. The concrete subclass fills the fields through the constructor and implements
 * the setters, and static inflate builds that subclass from the layout resource.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.NotesView;
import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.ui.NoteEditLayout;
import com.ralnotor.troposphere.troponotes.ui.NoteEditText;
import com.ralnotor.troposphere.troponotes.ui.NoteScrollView;

import org.jsonmap.JSONObject;

/**
 * Base binding for the notes_edit_view layout. It exposes the layout's views, the included color
 * chooser and the four bindable variables; NotesEditViewBindingImpl supplies the setters.
 */
public abstract class NotesEditViewBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton addPhoto;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final View bg;

  @NonNull
  public final ImageView bullet;

  /**
   * The included color_chooser layout comes as its own binding; NotesView uses its root as the
   * container for the swatches.
   */
  @NonNull
  public final ColorChooserBinding colorChooserLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final NoteEditText editText;

  @NonNull
  public final View gestureHandler;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final ImageButton keyboard;

  @NonNull
  public final NoteScrollView noteBackground;

  @NonNull
  public final NoteEditLayout noteEditLayout;

  @NonNull
  public final View overlay;

  @NonNull
  public final ImageButton selectColor;

  @NonNull
  public final ImageButton share;

  @NonNull
  public final TextView textShort;

  @NonNull
  public final TextView title;

  /**
   * Set through setHasKeyboard; NotesView passes its own flag once and afterwards only flips it.
   */
  @Bindable
  protected ObservableBoolean mHasKeyboard;

  @Bindable
  protected NotesView mView;

  @Bindable
  protected JSONObject mNote;

  @Bindable
  protected TropoNotesController mController;

  /**
   * _localFieldCount is the number of observables the concrete binding watches; the view arguments
   * come in alphabetical id order, matching the fields.
   */
  protected NotesEditViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton addPhoto, ImageView arrow, View bg, ImageView bullet,
      ColorChooserBinding colorChooserLayout, View divider, NoteEditText editText,
      View gestureHandler, Guideline guideline, Guideline guideline2, ImageButton keyboard,
      NoteScrollView noteBackground, NoteEditLayout noteEditLayout, View overlay,
      ImageButton selectColor, ImageButton share, TextView textShort, TextView title) {
    // The base constructor has to run first; the final fields are then each assigned exactly once
    // here.
    super(_bindingComponent, _root, _localFieldCount);
    this.addPhoto = addPhoto;
    this.arrow = arrow;
    this.bg = bg;
    this.bullet = bullet;
    this.colorChooserLayout = colorChooserLayout;
    // The included binding rebinds through this one.
    setContainedBinding(this.colorChooserLayout);
    this.divider = divider;
    this.editText = editText;
    this.gestureHandler = gestureHandler;
    this.guideline = guideline;
    this.guideline2 = guideline2;
    this.keyboard = keyboard;
    this.noteBackground = noteBackground;
    this.noteEditLayout = noteEditLayout;
    this.overlay = overlay;
    this.selectColor = selectColor;
    this.share = share;
    this.textShort = textShort;
    this.title = title;
  }

  /**
   * NotesView calls these four setters right after inflating, before it puts the note's text into
   * the field.
   */
  public abstract void setHasKeyboard(@Nullable ObservableBoolean hasKeyboard);

  public abstract void setView(@Nullable NotesView view);

  public abstract void setNote(@Nullable JSONObject note);

  public abstract void setController(@Nullable TropoNotesController controller);

  /**
   * With attachToRoot true, as NotesView calls it, the layout's root is added to the given parent;
   * inflateInternal builds the concrete binding for R.layout.notes_edit_view with the default
   * component.
   */
  @NonNull
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<NotesEditViewBinding>inflateInternal(inflater, R.layout.notes_edit_view, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
