/*
 * Stand-in for the app's forked Volley (com.android.volley.toolbox.Volley), written from the
 * app's callers: a small replacement, not the library's code.
 */
package com.android.volley.toolbox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of protocol handlers that every RequestQueue consults. */
public class Volley {
	private static final Map<String, ProtocolHandler> sProtocolHandlers = new ConcurrentHashMap<>();

	/** Requests whose URL has this scheme (e.g. "action") go to the handler, not the network. */
	public static void addProtocolHandler(String scheme, ProtocolHandler handler) {
		sProtocolHandlers.put(scheme.toLowerCase(), handler);
	}

	/** The handler for a lower-case scheme, or null. */
	public static ProtocolHandler getProtocolHandler(String scheme) {
		return sProtocolHandlers.get(scheme);
	}
}
