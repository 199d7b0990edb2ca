package com.ralnotor.troposphere.drugmonograph;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.DrugMonographView;

/**
 * Shows a drug monograph page: the jump's JSON document (the drug's "name" and "class", and its
 * "fields", each a "name" and a "content") as a DrugMonographView.
 */
@TroposphereController(mimeType = "application/x-drugmonograph+json")
public class DrugMonographController extends BaseController<DrugMonographView> {

    private Mod mod;

    public DrugMonographController(NavigationManager manager) {
        super(manager);
    }

    public Mod getMod() {
        return mod;
    }

    @Override
    protected void init() {
        mod = new Mod(new ViewConfig(this));
    }

    @Override
    protected void createView() {
        view = new DrugMonographView(this, getJumpResources());
    }
}
