package com.ralnotor.troposphere.troponotes;

/**
 * The notes module's settings, made once from its controller's config.
 */
public class Mod {

    private final Fonts fonts;

    public Mod(Fonts fonts) {
        this.fonts = fonts;
    }

    public Fonts getFonts() {
        return fonts;
    }
}
