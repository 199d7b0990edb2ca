package com.ralnotor.troposphere.interfaces;

import android.view.View;

/**
 * Told when an ad view is shown in or taken out of an ad container.
 */
public interface AdStaticDelegate {
    void adViewActivated(View adView);

    void adViewDeactivated(View adView);
}
