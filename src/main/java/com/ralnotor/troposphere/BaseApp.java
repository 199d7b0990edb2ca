package com.ralnotor.troposphere;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.ralnotor.troposphere.utils.Utils;

/**
 * The application: created before any activity, it gives the app's classes their context.
 */
public class BaseApp extends Application {
    private static BaseApp instance;

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A debuggable build reads its config URL from assets/defines.json and logs.
        Utils.setDebugEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
