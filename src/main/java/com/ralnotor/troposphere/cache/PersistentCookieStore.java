package com.ralnotor.troposphere.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The cookie store of the app's java.net connections. Cookies are kept on the device across
 * restarts, and each cookie added is also set in the WebView's CookieManager, so pages shown in
 * the WebView send it too. Matching cookies to URLs is left to java.net's in-memory store.
 */
public class PersistentCookieStore implements CookieStore {
	private static final String PREFERENCES_NAME = "cookies";

	private final CookieStore store = new java.net.CookieManager().getCookieStore();
	private final SharedPreferences preferences;
	private final CookieManager webViewCookies;

	/**
	 * Loads the cookies kept from earlier runs, dropping the expired ones.
	 */
	public PersistentCookieStore(Context context, CookieManager webViewCookies) {
		this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.webViewCookies = webViewCookies;

		long now = System.currentTimeMillis();
		for (Map.Entry<String, ?> kept : preferences.getAll().entrySet()) {
			// Stored as "<uri>\n<expiry in ms, or -1 for a session cookie>\n<Set-Cookie value>".
			String[] parts = String.valueOf(kept.getValue()).split("\n", 3);
			long expiresAt = Long.parseLong(parts[1]);
			if (expiresAt >= 0 && expiresAt <= now) {
				preferences.edit().remove(kept.getKey()).apply();
				continue;
			}
			HttpCookie cookie = HttpCookie.parse("set-cookie:" + parts[2]).get(0);
			cookie.setMaxAge(expiresAt < 0 ? -1 : (expiresAt - now) / 1000);
			store.add(parts[0].isEmpty() ? null : URI.create(parts[0]), cookie);
		}
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		store.add(uri, cookie);
		// Max-Age 0 deletes the cookie.
		if (cookie.getMaxAge() == 0) {
			preferences.edit().remove(key(cookie)).apply();
		} else {
			long expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
			preferences.edit().putString(key(cookie),
					(uri == null ? "" : uri.toString()) + "\n" + expiresAt + "\n" + setCookieValue(cookie, false)).apply();
		}
		if (uri != null) {
			webViewCookies.setCookie(uri.toString(), setCookieValue(cookie, true));
		}
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		return store.get(uri);
	}

	@Override
	public List<HttpCookie> getCookies() {
		return store.getCookies();
	}

	@Override
	public List<URI> getURIs() {
		return store.getURIs();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		preferences.edit().remove(key(cookie)).apply();
		return store.remove(uri, cookie);
	}

	@Override
	public boolean removeAll() {
		preferences.edit().clear().apply();
		return store.removeAll();
	}

	private static String key(HttpCookie cookie) {
		return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
	}

	private static String setCookieValue(HttpCookie cookie, boolean withMaxAge) {
		StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
		if (cookie.getDomain() != null) {
			value.append("; Domain=").append(cookie.getDomain());
		}
		if (cookie.getPath() != null) {
			value.append("; Path=").append(cookie.getPath());
		}
		if (withMaxAge && cookie.getMaxAge() >= 0) {
			value.append("; Max-Age=").append(cookie.getMaxAge());
		}
		if (cookie.getSecure()) {
			value.append("; Secure");
		}
		if (cookie.isHttpOnly()) {
			value.append("; HttpOnly");
		}
		return value.toString();
	}
}
