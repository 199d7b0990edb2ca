/*
 * Stand-in for the app's forked Volley (com.android.volley.NetworkResponse), written from the
 * app's callers: a small replacement, not the library's code.
 */
package com.android.volley;

import java.util.Map;

/**
 * An answer for a request: from the server, or from the cache (then with status 200, or 304 when
 * the server confirmed the stored copy, whose body and headers it then carries).
 */
public class NetworkResponse {
	public final int statusCode;
	public final byte[] data;
	/** Header names are matched without regard to case. */
	public final Map<String, String> headers;

	public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
	}
}
