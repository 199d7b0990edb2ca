package com.ralnotor.troposphere.expansion.apk;

import android.view.View;

/**
 * Click listener that passes every click, with its view, on to the held activity's click handler.
 */
public final class _$$Lambda$ExpansionApkDownloaderActivity$oea4UVIqmm53OGGvMO84A5uC9E0 implements View.OnClickListener {
    public final ExpansionApkDownloaderActivity f$0;

    public _$$Lambda$ExpansionApkDownloaderActivity$oea4UVIqmm53OGGvMO84A5uC9E0(ExpansionApkDownloaderActivity activity) {
        this.f$0 = activity;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$setState$0$ExpansionApkDownloaderActivity(view);
    }
}
