package com.ralnotor.troposphere.ads;

import android.view.View;

/**
 * Told by an ad handler whether the ad view it was asked for loaded.
 */
public interface AdLoadListener {
    void onAdLoadFail();

    void onAdLoadSuccess(View adView);
}
