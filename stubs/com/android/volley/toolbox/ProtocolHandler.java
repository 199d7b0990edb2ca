/*
 * Stand-in for the app's forked Volley (com.android.volley.toolbox.ProtocolHandler), written from
 * the app's callers: a small replacement, not the library's code.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;

/**
 * Answers requests for a URL scheme registered with Volley.addProtocolHandler, instead of the
 * network. Called on a queue worker thread; the handler delivers the answer itself.
 */
public interface ProtocolHandler {
	void handleProtocolUrl(Request request);
}
