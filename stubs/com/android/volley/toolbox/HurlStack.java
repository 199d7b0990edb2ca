/*
 * Stand-in for the app's forked Volley (com.android.volley.toolbox.HurlStack), written from the
 * app's callers: a small replacement, not the library's code.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Sends requests with HttpURLConnection. */
public class HurlStack {
	private static final int TIMEOUT_MS = 10 * 1000;

	private volatile String mUserAgent;

	public HurlStack() {
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/**
	 * Sends the request with the given headers and its own, and its body. The connection is
	 * returned with the answer still to be read; the caller disconnects it.
	 */
	HttpURLConnection performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setUseCaches(false);
		connection.setRequestMethod(request.getMethod());
		if (mUserAgent != null) {
			connection.setRequestProperty("User-Agent", mUserAgent);
		}
		// Asked for explicitly, so the body arrives packed on every platform and is unpacked by
		// BasicNetwork.
		connection.setRequestProperty("Accept-Encoding", "gzip");
		for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}

		byte[] body = request.getBody();
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		return connection;
	}
}
