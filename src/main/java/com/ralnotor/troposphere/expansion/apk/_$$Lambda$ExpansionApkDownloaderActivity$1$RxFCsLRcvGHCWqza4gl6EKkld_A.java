package com.ralnotor.troposphere.expansion.apk;

import android.view.View;

/**
 * Click listener that passes every click, with its view, on to the held task's click handler.
 */
public final class _$$Lambda$ExpansionApkDownloaderActivity$1$RxFCsLRcvGHCWqza4gl6EKkld_A implements View.OnClickListener {
    public final ExpansionApkDownloaderActivity$1 f$0;

    public _$$Lambda$ExpansionApkDownloaderActivity$1$RxFCsLRcvGHCWqza4gl6EKkld_A(ExpansionApkDownloaderActivity$1 task) {
        this.f$0 = task;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$onPostExecute$0$ExpansionApkDownloaderActivity$1(view);
    }
}
