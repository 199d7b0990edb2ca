/*
 * Stand-in for Google Play's APK expansion file downloader and the Play licensing check it makes
 * before it fetches anything (neither is served here). The licence server, which would name the
 * expansion file to fetch, has a stand-in that refuses every check: no download starts, and the
 * client hears STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public final class ExpansionDownloader {

    public static final int STATE_FAILED_UNLICENSED = 1;

    public interface Client {
        void onDownloadStateChanged(int newState);
    }

    private ExpansionDownloader() {
    }

    /** Fetches the app's expansion file once the licence check allows it; the stand-in refuses. */
    public static void start(Context context, Client client) {
        client.onDownloadStateChanged(STATE_FAILED_UNLICENSED);
    }
}
