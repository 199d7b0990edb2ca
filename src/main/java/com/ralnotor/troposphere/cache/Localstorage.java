package com.ralnotor.troposphere.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralnotor.troposphere.BaseApp;

/**
 * Values of http://localstorage/... URLs, kept on the device across restarts.
 */
public class Localstorage {
	private static final String PREFERENCES_NAME = "localstorage";

	private static SharedPreferences prefs() {
		return BaseApp.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The value stored for the URL, or null.
	 */
	public static byte[] get(String url) {
		String value = prefs().getString(url, null);
		return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
	}

	public static void put(String url, byte[] value) {
		prefs().edit().putString(url, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
	}

	public static void remove(String url) {
		prefs().edit().remove(url).apply();
	}
}
