package com.ralnotor.troposphere.interfaces;

import android.webkit.WebView;

/**
 * Told when a web view starts or stops showing a page it tracks.
 */
public interface WebViewStaticDelegate {
    void webViewActivated(WebView webView);

    void webViewDeactivated(WebView webView);
}
