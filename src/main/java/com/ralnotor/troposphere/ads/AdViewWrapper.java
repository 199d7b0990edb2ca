package com.ralnotor.troposphere.ads;

import android.view.View;

/**
 * Holds the view an ad handler made for an ad container.
 */
public class AdViewWrapper<V extends View> {
    private V adView;

    public AdViewWrapper(V adView) {
        this.adView = adView;
    }

    public V getAdView() {
        return adView;
    }

    public void setAdView(View adView) {
        this.adView = (V) adView;
    }

    public void setVisibility(int visibility) {
        adView.setVisibility(visibility);
    }
}
