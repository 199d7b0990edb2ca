/*
 * Sends the Retry click after a failed download to the activity, which looks for the file again or
 * restarts the download.
 */
package com.ralnotor.troposphere.expansion.apk;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {
    public final ExpansionApkDownloaderActivity activity;

    public RetryClickListener(ExpansionApkDownloaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onRetryClick(view);
    }
}
