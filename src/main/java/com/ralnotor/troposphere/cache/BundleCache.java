package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.jsonmap.JSONObject;

/**
 * The copy of content bundled with the app, the fallback when the web cache holds no body. A URL
 * maps to the asset bundle/<host><path>, and bundle/versions.json maps each content database name
 * to the version bundled. The app ships no bundle, so the lookups answer null and 0.
 */
public class BundleCache {
	private static final String BUNDLE_DIR = "bundle/";

	private static final class InstanceHolder {
		static final BundleCache instance = new BundleCache();
	}

	public static BundleCache getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * The bundled body for the URL, or null.
	 */
	public byte[] getData(String url) {
		try {
			URI uri = new URI(url);
			if (uri.getHost() == null || uri.getPath() == null) {
				return null;
			}
			return readAsset(BUNDLE_DIR + uri.getHost() + uri.getPath());
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * The version of the named content database in the bundle, or 0.
	 */
	public static int getVersionOfDatabase(String name) {
		byte[] versions = readAsset(BUNDLE_DIR + "versions.json");
		if (versions == null) {
			return 0;
		}
		return new JSONObject(versions).optInt(name, 0);
	}

	private static byte[] readAsset(String path) {
		try {
			return Utils.readDataFromStream(BaseApp.getInstance().getAssets().open(path));
		} catch (IOException e) {
			return null;
		}
	}
}
