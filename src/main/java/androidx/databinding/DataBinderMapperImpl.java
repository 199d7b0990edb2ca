package androidx.databinding;

import android.view.View;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.databinding.ColorChooserBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.NotesEditViewBindingImpl;

/**
 * The mapper DataBindingUtil loads by this name (what the data binding compiler generates for the
 * app): it makes the binding of each data-bound layout, the notes edit view and its color chooser.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  private static final String[] BR_NAMES = {"_all", "controller", "hasKeyboard", "note", "view"};

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    if (layoutId == R.layout.notes_edit_view || layoutId == R.layout.color_chooser) {
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      if (layoutId == R.layout.notes_edit_view && "layout/notes_edit_view_0".equals(tag)) {
        return new NotesEditViewBindingImpl(component, view);
      }
      if (layoutId == R.layout.color_chooser && "layout/color_chooser_0".equals(tag)) {
        return new ColorChooserBindingImpl(component, view);
      }
      throw new IllegalArgumentException("The tag for the layout is invalid. Received: " + tag);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No data-bound layout has a <merge> root.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/notes_edit_view_0".equals(tag)) {
      return R.layout.notes_edit_view;
    }
    if ("layout/color_chooser_0".equals(tag)) {
      return R.layout.color_chooser;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return localId >= 0 && localId < BR_NAMES.length ? BR_NAMES[localId] : null;
  }
}
