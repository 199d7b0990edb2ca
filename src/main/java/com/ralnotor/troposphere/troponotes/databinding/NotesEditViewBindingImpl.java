/*
 * Binds the note edit screen's views to a NotesView, a TropoNotesController and a keyboard flag,
 * and sends clicks, text edits and a detach event back to them. Setters and observable-change
 * callbacks set bits in mDirtyFlags and request a rebind. executeBindings then takes and clears
 * those bits and updates only the views whose inputs changed. Observables read from the view and
 * the controller are registered as local fields 0 to 6, so their later changes come back through
 * onFieldChange. The included color_chooser binding is invalidated, given the lifecycle owner and
 * executed together with this one, and small listener classes at the end wrap a target and are
 * reused across passes.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.ralnotor.troposphere.troponotes.BR;
import com.ralnotor.troposphere.troponotes.BindingsKt;
import com.ralnotor.troposphere.troponotes.Fonts;
import com.ralnotor.troposphere.troponotes.Mod;
import com.ralnotor.troposphere.troponotes.NotesView;
import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.TropoBindingUtilsKt;

import org.jsonmap.JSONObject;

public class NotesEditViewBindingImpl extends NotesEditViewBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The layout yields 18 bound objects; index 0, the root, includes one color_chooser layout
        // whose binding is stored at index 10.
        sIncludes = new ViewDataBinding.IncludedLayouts(18);
        sIncludes.setIncludes(0, 
            new String[] {"color_chooser"},
            new int[] {10},
            new int[] {R.layout.color_chooser});
        // Views that have an id but no binding expression, each with the array slot it is stored
        // in (11 to 17), so mapBindings still collects them.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bg, 11);
        sViewsWithIds.put(R.id.arrow, 12);
        sViewsWithIds.put(R.id.guideline, 13);
        sViewsWithIds.put(R.id.noteBackground, 14);
        sViewsWithIds.put(R.id.guideline2, 15);
        sViewsWithIds.put(R.id.share, 16);
        sViewsWithIds.put(R.id.gestureHandler, 17);
    }
    // listeners
    @Nullable
    private OnClickListenerImpl mViewShowColorChooserListener;
    @Nullable
    private OnClickListenerImpl1 mViewCloseColorChooserListener;
    /**
     * Built only on API 12 and above, where the detach callback is used; see executeBindings.
     */
    @Nullable
    private OnViewDetachedFromWindowImpl mControllerDetachListener;
    @Nullable
    private OnTextChangedImpl mViewTextChangedListener;
    @Nullable
    private OnClickListenerImpl2 mViewAddPhotoListener;
    @Nullable
    private OnClickListenerImpl3 mViewToggleKeyboardListener;
    // dirty flags
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the inflated root and fills an 18-slot array using sIncludes and
     * sViewsWithIds, which the private constructor then unpacks by index.
     */
    public NotesEditViewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private NotesEditViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 7 is the number of observable slots this binding can register, matching the local field
        // ids 0 to 6 handled in onFieldChange; each cast hands one mapped view to the base class
        // by its array index.
        super(bindingComponent, root, 7
            , (android.widget.ImageButton) bindings[6]
            , (android.widget.ImageView) bindings[12]
            , (android.view.View) bindings[11]
            , (android.widget.ImageView) bindings[2]
            , (com.ralnotor.troposphere.troponotes.databinding.ColorChooserBinding) bindings[10]
            , (android.view.View) bindings[5]
            , (com.ralnotor.troposphere.troponotes.ui.NoteEditText) bindings[4]
            , (android.view.View) bindings[17]
            , (androidx.constraintlayout.widget.Guideline) bindings[13]
            , (androidx.constraintlayout.widget.Guideline) bindings[15]
            , (android.widget.ImageButton) bindings[8]
            , (com.ralnotor.troposphere.troponotes.ui.NoteScrollView) bindings[14]
            , (com.ralnotor.troposphere.troponotes.ui.NoteEditLayout) bindings[0]
            , (android.view.View) bindings[9]
            , (android.widget.ImageButton) bindings[7]
            , (android.widget.ImageButton) bindings[16]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Clears the tag each bound view carried for mapBindings, so the view tag is free again.
        this.addPhoto.setTag(null);
        this.bullet.setTag(null);
        this.divider.setTag(null);
        this.editText.setTag(null);
        this.keyboard.setTag(null);
        this.noteEditLayout.setTag(null);
        this.overlay.setTag(null);
        this.selectColor.setTag(null);
        this.textShort.setTag(null);
        this.title.setTag(null);
        // Marks the root as belonging to this binding; invalidateAll then schedules the first full
        // pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x400 is the full-refresh bit; every mask tested in executeBindings includes it,
                // so the next pass recomputes and sets every view.
                mDirtyFlags = 0x400L;
        }
        // The included chooser keeps its own dirty flags, so it has to be invalidated separately.
        colorChooserLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending when this binding has any dirty bit or the included color chooser still has work
        // to do.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (colorChooserLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Dispatches a layout variable by its BR id; an unknown id returns false, so a caller can
        // tell that the variable is not declared in this layout.
        boolean variableSet = true;
        if (BR.hasKeyboard == variableId) {
            setHasKeyboard((ObservableBoolean) variable);
        }
        else if (BR.view == variableId) {
            setView((NotesView) variable);
        }
        else if (BR.note == variableId) {
            setNote((JSONObject) variable);
        }
        else if (BR.controller == variableId) {
            setController((TropoNotesController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHasKeyboard(@Nullable ObservableBoolean HasKeyboard) {
        // Registers the observable as local field 1, replacing any earlier one, so its later
        // changes arrive through onFieldChange and set 0x2 again.
        updateRegistration(1, HasKeyboard);
        this.mHasKeyboard = HasKeyboard;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.hasKeyboard);
        super.requestRebind();
    }
    @Override
    public void setView(@Nullable NotesView View) {
        // The NotesView itself is not observed; its observable members are registered during
        // executeBindings. Bit 0x80 makes every view-dependent block run again.
        this.mView = View;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.view);
        super.requestRebind();
    }
    @Override
    public void setNote(@Nullable JSONObject Note) {
        // Only stores the note: no dirty bit is set, no rebind is requested, and executeBindings
        // does not read mNote.
        this.mNote = Note;
    }
    @Override
    public void setController(@Nullable TropoNotesController Controller) {
        // Bit 0x200 makes the controller-dependent blocks (masks 0x601 and 0x600) run on the next
        // pass.
        this.mController = Controller;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed on so that the included binding is tied to the same lifecycle owner.
        this.colorChooserLayout.setLifecycleOwner(lifecycleOwner);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot that was given to updateRegistration, and slot n sets bit 1
        // shifted left by n. For example, a change to view.textShort in slot 4 sets 0x10.
        // Returning true lets the base class schedule a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeControllerEditEnabled((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeHasKeyboard((ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeColorChooserLayout((ColorChooserBinding) object, fieldId);
            case 3 :
                return onChangeViewText((ObservableField<String>) object, fieldId);
            case 4 :
                return onChangeViewTextShort((ObservableField<String>) object, fieldId);
            case 5 :
                return onChangeViewTextGravity((ObservableInt) object, fieldId);
            case 6 :
                return onChangeViewSelectedColor((ObservableField<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeControllerEditEnabled(ObservableBoolean ControllerEditEnabled, int fieldId) {
        // Only whole-object notifications (BR._all) mark the binding dirty; any other field id
        // returns false and causes no rebind. The handlers below follow the same rule.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHasKeyboard(ObservableBoolean HasKeyboard, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeColorChooserLayout(ColorChooserBinding ColorChooserLayout, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewText(ObservableField<String> ViewText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewTextShort(ObservableField<String> ViewTextShort, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewTextGravity(ObservableInt ViewTextGravity, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewSelectedColor(ObservableField<String> ViewSelectedColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Bits: 0x1 controller.editEnabled, 0x2 hasKeyboard, 0x4 color chooser, 0x8 view.text,
        // 0x10 view.textShort, 0x20 view.textGravity, 0x40 view.selectedColor, 0x80 view, 0x200
        // controller, 0x400 full refresh.
        long dirtyFlags = 0;
        // Takes and clears the flags under the lock, so changes that arrive while views are being
        // updated set fresh bits and lead to another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Variables are read once into locals. Each derived value starts at null, false or 0, and
        // that is what the views receive when a source object is null.
        ObservableBoolean hasKeyboard = mHasKeyboard;
        String boundStringViewText = null;
        Mod controllerMod = null;
        ObservableField<String> viewSelectedColor = null;
        Fonts modFonts = null;
        boolean hasKeyboardGet = false;
        Font modTextFont = null;
        boolean controllerEditEnabledGet = false;
        int viewTextGravityGet = 0;
        ObservableField<String> viewText = null;
        String stringViewTextShort = null;
        ObservableInt viewTextGravity = null;
        ObservableField<String> viewTextShort = null;
        Drawable hasKeyboardJavaLangObjectNullableDrawableViewGET = null;
        TropoNotesController controller = mController;
        String stringViewSelectedColor = null;
        NotesView view = mView;
        int controllerEditEnabledGetViewVISIBLEViewGONE = 0;
        ObservableBoolean controllerEditEnabled = null;
        JSONObject controllerMetadata = null;
        String controllerMetadataOptStringTitle = null;
        Font modFontsChapterTitle = null;
        OnViewDetachedFromWindowImpl controllerCloseEditView = null;
        OnClickListenerImpl mboundView1ClickHandler = null;
        OnClickListenerImpl1 mboundView10ClickHandler = null;
        OnTextChangedImpl viewOnTextChanged = null;
        OnClickListenerImpl2 mboundView100ClickHandler = null;
        OnClickListenerImpl3 mboundView102ClickHandler = null;

        // 0x402 means hasKeyboard changed or a full refresh. A null hasKeyboard leaves
        // hasKeyboardGet false, which gives the plain keyboard icon.
        if ((dirtyFlags & 0x402L) != 0) {

                if (hasKeyboard != null) {
                    // read hasKeyboard.get()
                    hasKeyboardGet = hasKeyboard.get();
                }
            // Records which branch was taken in the local copy only; mDirtyFlags is not touched.
            if((dirtyFlags & 0x402L) != 0) {
                if(hasKeyboardGet) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
            }


                // read hasKeyboard.get() ? ic_keyboard_hide_24dp : ic_keyboard_24dp
                hasKeyboardJavaLangObjectNullableDrawableViewGET = AppCompatResources.getDrawable(this.keyboard.getContext(),
                        hasKeyboardGet ? R.drawable.ic_keyboard_hide_24dp : R.drawable.ic_keyboard_24dp);
        }
        // Runs on any change to view or one of its observables (0x4f8), and each inner block tests
        // its own subset. For example, a textShort change alone (0x10) passes only the 0x490 test,
        // so text, color and gravity are not reread.
        if ((dirtyFlags & 0x4f8L) != 0) {

            if ((dirtyFlags & 0x480L) != 0 && view != null) {
                    // read view.showColorChooser
                    if (mViewShowColorChooserListener == null) {
                        mViewShowColorChooserListener = new OnClickListenerImpl();
                    }
                    // Each listener object is created once and retargeted. setValue returns null
                    // for a null view, so no listener is passed to the views in that case.
                    mboundView1ClickHandler = mViewShowColorChooserListener.setValue(view);


                    // read view.closeColorChooser
                    if (mViewCloseColorChooserListener == null) {
                        mViewCloseColorChooserListener = new OnClickListenerImpl1();
                    }
                    mboundView10ClickHandler = mViewCloseColorChooserListener.setValue(view);


                    // read view.onTextChanged
                    if (mViewTextChangedListener == null) {
                        mViewTextChangedListener = new OnTextChangedImpl();
                    }
                    viewOnTextChanged = mViewTextChangedListener.setValue(view);


                    // read view.addPhoto
                    if (mViewAddPhotoListener == null) {
                        mViewAddPhotoListener = new OnClickListenerImpl2();
                    }
                    mboundView100ClickHandler = mViewAddPhotoListener.setValue(view);


                    // read view.toggleKeyboard
                    if (mViewToggleKeyboardListener == null) {
                        mViewToggleKeyboardListener = new OnClickListenerImpl3();
                    }
                    mboundView102ClickHandler = mViewToggleKeyboardListener.setValue(view);
            }
            // view.text and view.selectedColor share one block because the bullet binding uses
            // both.
            if ((dirtyFlags & 0x4c8L) != 0) {
                if (view != null) {
                    // read view.text
                    viewText = view.getText();
                    // read view.selectedColor
                    viewSelectedColor = view.getSelectedColor();
                }
                // Registers the observables in slots 3 and 6, or drops the old registration when a
                // value is null, so later changes reach onChangeViewText and
                // onChangeViewSelectedColor.
                updateRegistration(3, viewText);
                updateRegistration(6, viewSelectedColor);


                if (viewText != null) {
                    // read view.text.get()
                    boundStringViewText = viewText.get();
                }
                if (viewSelectedColor != null) {
                    // read view.selectedColor.get()
                    stringViewSelectedColor = viewSelectedColor.get();
                }
            }
            if ((dirtyFlags & 0x490L) != 0) {
                if (view != null) {
                    // read view.textShort
                    viewTextShort = view.getTextShort();
                }
                updateRegistration(4, viewTextShort);


                if (viewTextShort != null) {
                    // read view.textShort.get()
                    stringViewTextShort = viewTextShort.get();
                }
            }
            if ((dirtyFlags & 0x4a0L) != 0) {
                if (view != null) {
                    // read view.textGravity
                    viewTextGravity = view.getTextGravity();
                }
                updateRegistration(5, viewTextGravity);


                if (viewTextGravity != null) {
                    // read view.textGravity.get()
                    viewTextGravityGet = viewTextGravity.get();
                }
            }
        }
        // 0x601 means the controller was replaced, editEnabled changed or a full refresh. With no
        // controller or no editEnabled the value stays false, so the edit controls become GONE and
        // the text cannot take focus.
        if ((dirtyFlags & 0x601L) != 0) {



                if (controller != null) {
                    // read controller.editEnabled
                    controllerEditEnabled = controller.getEditEnabled();
                }
                updateRegistration(0, controllerEditEnabled);


                if (controllerEditEnabled != null) {
                    // read controller.editEnabled.get()
                    controllerEditEnabledGet = controllerEditEnabled.get();
                }
            if((dirtyFlags & 0x601L) != 0) {
                if(controllerEditEnabledGet) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }


                // read controller.editEnabled.get() ? View.VISIBLE : View.GONE
                controllerEditEnabledGetViewVISIBLEViewGONE = ((controllerEditEnabledGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // 0x600 leaves out the editEnabled bit, because mod, metadata and the detach listener
        // depend only on which controller is set.
        if ((dirtyFlags & 0x600L) != 0) {

                if (controller != null) {
                    // read controller.mod
                    controllerMod = (Mod) controller.getMod();


                    // View.OnAttachStateChangeListener exists from API 12 on, so older builds make
                    // no detach listener and null is passed to the adapter.
                    if (getBuildSdkInt() >= 12) {
                        // read controller::closeEditView
                        if (mControllerDetachListener == null) {
                            mControllerDetachListener = new OnViewDetachedFromWindowImpl();
                        }
                        controllerCloseEditView = mControllerDetachListener.setValue(controller);
                    }


                    // read controller.metadata
                    controllerMetadata = controller.getMetadata();
                }


                if (controllerMod != null) {
                    // read (controller.mod).fonts
                    modFonts = controllerMod.getFonts();
                }


                // The title is read from the controller's metadata under the key "title"; with no
                // metadata the title receives null.
                if (controllerMetadata != null) {
                    // read ((controller.metadata)).optString("title")
                    controllerMetadataOptStringTitle = controllerMetadata.optString("title");
                }


                // chapterTitle styles the title, while text styles both the edit text and the
                // short text.
                if (modFonts != null) {
                    // read ((controller.mod)).fonts.chapterTitle
                    modFontsChapterTitle = modFonts.getChapterTitle();
                    // read ((controller.mod)).fonts.text
                    modTextFont = modFonts.getText();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x480L) != 0) {

            // In the apply phase each block repeats its compute mask, so only views whose inputs
            // changed are touched.
            this.addPhoto.setOnClickListener(mboundView100ClickHandler);
            // Only the on-changed callback is installed; the before, after and inverse listeners
            // are null, so the edit text has no two-way binding here.
            TextViewBindingAdapter.setTextWatcher(this.editText, (TextViewBindingAdapter.BeforeTextChanged)null, viewOnTextChanged, (TextViewBindingAdapter.AfterTextChanged)null, (InverseBindingListener)null);
            this.keyboard.setOnClickListener(mboundView102ClickHandler);
            this.overlay.setOnClickListener(mboundView10ClickHandler);
            this.selectColor.setOnClickListener(mboundView1ClickHandler);
        }
        if ((dirtyFlags & 0x601L) != 0) {

            this.addPhoto.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            this.divider.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            // Both focus modes follow the flag, so a disabled controller blocks focus from both
            // keyboard and touch.
            this.editText.setFocusable(controllerEditEnabledGet);
            this.editText.setFocusableInTouchMode(controllerEditEnabledGet);
            this.keyboard.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            this.selectColor.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x4c8L) != 0) {

            // The bullet is updated from the selected color together with the full note text.
            BindingsKt.bindBulletColor(this.bullet, stringViewSelectedColor, boundStringViewText);
        }
        if ((dirtyFlags & 0x600L) != 0) {

            BindingsKt.bindFont(this.editText, modTextFont, true);
            // Calls controller.closeEditView when the root layout is detached from the window; no
            // attach callback is set.
            ViewBindingAdapter.setOnAttachStateChangeListener(this.noteEditLayout, controllerCloseEditView, (ViewBindingAdapter.OnViewAttachedToWindow)null);
            BindingsKt.bindFont(this.textShort, modTextFont, (java.lang.Boolean)null);
            TropoBindingUtilsKt.setHtmlText(this.title, controllerMetadataOptStringTitle);
            BindingsKt.bindFont(this.title, modFontsChapterTitle, true);
        }
        if ((dirtyFlags & 0x402L) != 0) {

            ImageViewBindingAdapter.setImageDrawable(this.keyboard, hasKeyboardJavaLangObjectNullableDrawableViewGET);
        }
        if ((dirtyFlags & 0x4a0L) != 0) {

            this.textShort.setGravity(viewTextGravityGet);
        }
        if ((dirtyFlags & 0x490L) != 0) {

            TextViewBindingAdapter.setText(this.textShort, stringViewTextShort);
        }
        // Runs the included color chooser binding in the same pass, after this binding's own
        // views.
        executeBindingsOn(colorChooserLayout);
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener{
        private NotesView value;
        /**
         * Stores the target and returns this listener, or returns null for a null target so
         * executeBindings removes the view's listener instead of installing one without a target.
         * The other stubs below behave the same way.
         */
        public OnClickListenerImpl setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View view) {
            this.value.showColorChooser(view); 
        }
    }
    public static class OnClickListenerImpl1 implements View.OnClickListener{
        private NotesView value;
        public OnClickListenerImpl1 setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View view) {
            this.value.closeColorChooser(view); 
        }
    }
    /**
     * Installed as the root layout's detach callback, and hands the detached view to the
     * controller.
     */
    public static class OnViewDetachedFromWindowImpl implements ViewBindingAdapter.OnViewDetachedFromWindow{
        private TropoNotesController value;
        public OnViewDetachedFromWindowImpl setValue(TropoNotesController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onViewDetachedFromWindow(View view) {
            this.value.closeEditView(view); 
        }
    }
    /**
     * Receives editText changes and passes the four TextWatcher arguments unchanged to the
     * NotesView.
     */
    public static class OnTextChangedImpl implements TextViewBindingAdapter.OnTextChanged{
        private NotesView value;
        public OnTextChangedImpl setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.value.onTextChanged(s, start, before, count); 
        }
    }
    public static class OnClickListenerImpl2 implements View.OnClickListener{
        private NotesView value;
        public OnClickListenerImpl2 setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View view) {
            this.value.addPhoto(view); 
        }
    }
    public static class OnClickListenerImpl3 implements View.OnClickListener{
        private NotesView value;
        public OnClickListenerImpl3 setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View view) {
            this.value.toggleKeyboard(view); 
        }
    }
}
