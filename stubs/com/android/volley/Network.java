/*
 * Stand-in for the app's forked Volley (com.android.volley.Network), written from the app's
 * callers: a small replacement, not the library's code.
 */
package com.android.volley;

import java.io.IOException;

/** Answers a request, blocking the worker thread that calls it. */
public interface Network {
	NetworkResponse performRequest(Request<?> request) throws IOException;
}
