package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.BackgroundUpdateThread;
import com.ralnotor.troposphere.utils.Config;

/**
 * Keeps the content databases current: schedules BackgroundUpdateThread to check the version JSONs
 * listed under "versions" (URLs relative to the config's) every "interval" milliseconds. A blocked
 * update shows "blocked_update_template" and jumps to "post_fail_url".
 */
public class BackgroundUpdateController extends Controller {

    public BackgroundUpdateController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        BackgroundUpdateThread.scheduleUpdate(Config.getInt(getAddress("interval")), getAddress("versions"),
                Config.getInitialUrl(), this);
    }

    /**
     * Called on the update thread; the jump is made on the UI thread.
     */
    public void jumpToPostFailUrl() {
        final String url = Config.getURL(getAddress("post_fail_url"));
        post(() -> manager.handleUrl(url));
    }

    public SharedPreferences prefs(String name) {
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
