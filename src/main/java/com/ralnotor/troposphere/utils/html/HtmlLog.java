package com.ralnotor.troposphere.utils.html;

import android.webkit.WebView;

import com.ralnotor.troposphere.utils.logging.TropoLogger;

/**
 * Verbose log of the HTML views that finished rendering (HtmlView.DEBUG).
 */
public enum HtmlLog {
    INSTANCE;

    public void addLogView(WebView view) {
        TropoLogger.v("HtmlView", "rendered %s (%d px)", view.getUrl(), view.getContentHeight());
    }
}
