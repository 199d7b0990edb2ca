/*
 * Stand-in for Google's Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics),
 * written from the app's callers: the served AAR starts under Robolectric but collects nothing
 * without Google Play services. This one records every event and user property it is given in the
 * Android log under the tag "FirebaseAnalytics", where a run (logcat, or ShadowLog in a test)
 * reads them. Not the library's code.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /** One instance for the whole app. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs "event NAME {key=value, ...}", parameters sorted by key. */
    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.i(TAG, "event " + name + " " + values);
    }

    /** Logs "property NAME=VALUE". */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "property " + name + "=" + value);
    }
}
