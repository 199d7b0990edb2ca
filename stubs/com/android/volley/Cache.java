/*
 * Stand-in for the app's forked Volley (com.android.volley.Cache), written from the app's callers
 * (WebCache.VolleyProxyCache implements it): a small replacement, not the library's code.
 */
package com.android.volley;

import java.util.Collections;
import java.util.Map;

/** Store of answers keyed by URL. */
public interface Cache {
	/** The stored answer, or null when there is none. */
	Entry get(String key);

	/** Stores an answer that came with the given HTTP status. */
	void put(String key, Entry entry, int statusCode);

	default void put(String key, Entry entry) {
		put(key, entry, 200);
	}

	void initialize();

	void invalidate(String key, boolean fullExpire);

	void remove(String key);

	void clear();

	class Entry {
		public byte[] data;
		public String etag;
		/** Freshness lifetime, in seconds. */
		public long ttl;
		/** When the answer was stored, in seconds since the epoch. */
		public long serverDate;
		public String lastModified;
		/** The stored answer must not be served when it cannot be revalidated. */
		public boolean strictRevalidate;
		public Map<String, String> responseHeaders = Collections.emptyMap();
	}
}
