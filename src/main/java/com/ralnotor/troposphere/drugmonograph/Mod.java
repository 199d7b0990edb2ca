package com.ralnotor.troposphere.drugmonograph;

/**
 * The drug monograph module's settings, made once from its controller's config.
 */
public class Mod {

    private final ViewConfig viewConfig;

    public Mod(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
    }

    public ViewConfig getViewConfig() {
        return viewConfig;
    }
}
