package com.ralnotor.troposphere.troponotes;

import android.view.View;

import androidx.databinding.ObservableBoolean;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * Shows a note page (the jump's JSON: the note's "text" and "color", the page metadata under
 * "meta") as the notes edit view. Editing is enabled while the edit view is shown and ends when
 * it is left.
 */
@TroposphereController(mimeType = "application/x-troponotes+json")
public class TropoNotesController extends BaseController<NotesView> {

    private final ObservableBoolean editEnabled = new ObservableBoolean();
    private Mod mod;
    private JSONObject metadata;

    public TropoNotesController(NavigationManager manager) {
        super(manager);
    }

    /**
     * The edit view has been left (taken off the window): editing ends, unless another note's view
     * is the one shown now.
     */
    public void closeEditView(View view) {
        if (view.getParent() == this.view) {
            editEnabled.set(false);
        }
    }

    public ObservableBoolean getEditEnabled() {
        return editEnabled;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public Mod getMod() {
        return mod;
    }

    @Override
    public void handleMetadata(JSONObject metadata, String url) {
        this.metadata = metadata;
    }

    @Override
    protected void init() {
        mod = new Mod(new Fonts(this));
    }

    @Override
    protected void createView() {
        view = new NotesView(this, getJumpResources());
    }

    @Override
    protected void showView() {
        editEnabled.set(true);
        super.showView();
    }
}
