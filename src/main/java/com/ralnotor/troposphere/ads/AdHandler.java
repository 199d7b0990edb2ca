package com.ralnotor.troposphere.ads;

import android.view.View;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * Makes the ad views that ad containers show. A handler may answer null when it has no ad.
 */
public interface AdHandler<T extends AdViewWrapper> {
    T getAdView(JSONObject properties, AdLoadListener listener, int attempt);

    AdViewSize getBigAdSize();

    default void startLoad(T adView) {
    }

    default void refreshAd(T adView, JSONObject properties, AdLoadListener listener) {
    }

    default void destroyAdView(View ad) {
        Utils.destroyView(ad);
    }
}
