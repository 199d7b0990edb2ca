/*
 * handleJump accepts every jump and posts the page build through ErrorControllerShowErrorRunnable;
 * showError later builds a padded text inside a ScrollView and shows it as this controller's view.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * Shows the page for a jump that failed or that no controller took: its status and a message, and
 * for an internal failure (599) in a debug build the stack trace NavigationManager put in the body.
 */
public class ErrorController extends BaseController<View> {

    public ErrorController(NavigationManager manager) {
        super(manager);
    }

    void showError(CacheResponse response, boolean detailed) {
        jumpState = response.state;
        // Each text can be replaced through its config key, else the English default shows.
        String message = response.isError
                ? Config.opt("lang.error.page_not_available", "This page is not available.")
                : Config.opt("lang.error.unsupported_content", "This page cannot be shown.");
        // A 404 for a URL gives the message, a blank line, then "404 " and the URL.
        StringBuilder text = new StringBuilder(Utils.format("%s\n\n%d %s", message, response.getStatusCode(), response.getURL()));
        if (detailed) {
            JSONObject body = response.getJSONResources();
            if (body != null) {
                // A body lacking error_stacktrace adds only the blank line.
                text.append("\n\n").append(body.optString("error_stacktrace", ""));
            }
        }
        TextView textView = new TextView(this);
        int padding = Utils.dp2px(16);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        // The ScrollView lets a long stack trace be scrolled.
        view = scrollView;
        showView();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // A 599 in a release build shows only message, status and URL.
        boolean detailed = Utils.isDebugEnabled() && response.getStatusCode() == 599;
        post(new ErrorControllerShowErrorRunnable(this, response, detailed));
        // Returning true means the jump counts as handled whatever its status.
        return true;
    }

    @Override
    public void init() {
    }
}
