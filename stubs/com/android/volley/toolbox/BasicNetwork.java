/*
 * Stand-in for the app's forked Volley (com.android.volley.toolbox.BasicNetwork), written from the
 * app's callers: a small replacement, not the library's code.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Answers GET requests from the cache while the stored copy is fresh; otherwise asks the server,
 * conditionally when a copy is stored. A 304 answers from the stored copy. A cacheable answer is
 * stored with its status. When the server cannot be reached, a stored copy is served unless it
 * must be revalidated strictly. Other methods always go to the server and are never stored.
 */
public class BasicNetwork implements Network {
	private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)");

	private final HurlStack mStack;
	private final Cache mCache;

	public BasicNetwork(HurlStack stack, Cache cache) {
		mStack = stack;
		mCache = cache;
	}

	@Override
	public NetworkResponse performRequest(Request<?> request) throws IOException {
		String url = request.getUrl();
		boolean cacheable = "GET".equals(request.getMethod());
		Cache.Entry entry = cacheable ? mCache.get(url) : null;
		// A stored entry without a body (e.g. a redirect hop) cannot answer.
		if (entry != null && entry.data == null) {
			entry = null;
		}
		if (entry != null && isFresh(entry, request)) {
			return new NetworkResponse(200, entry.data, entry.responseHeaders);
		}

		Map<String, String> validators = new HashMap<>();
		if (entry != null && entry.etag != null) {
			validators.put("If-None-Match", entry.etag);
		}
		if (entry != null && entry.lastModified != null) {
			validators.put("If-Modified-Since", entry.lastModified);
		}

		HttpURLConnection connection = null;
		try {
			connection = mStack.performRequest(request, validators);
			int statusCode = connection.getResponseCode();
			Map<String, String> headers = headers(connection);

			if (statusCode == 304) {
				if (entry == null) {
					return new NetworkResponse(304, null, headers);
				}
				// The confirmed copy takes the new headers over the stored ones.
				Map<String, String> merged = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				merged.putAll(entry.responseHeaders);
				merged.putAll(headers);
				entry.responseHeaders = merged;
				mCache.put(url, entry, statusCode);
				return new NetworkResponse(304, entry.data, merged);
			}

			byte[] data = readBody(connection, statusCode);
			if (cacheable && request.shouldCache(statusCode, headers)) {
				Cache.Entry stored = new Cache.Entry();
				stored.data = data;
				stored.etag = headers.get("ETag");
				stored.lastModified = headers.get("Last-Modified");
				stored.responseHeaders = headers;
				mCache.put(url, stored, statusCode);
			}
			return new NetworkResponse(statusCode, data, headers);
		} catch (IOException e) {
			if (entry != null && !entry.strictRevalidate) {
				return new NetworkResponse(200, entry.data, entry.responseHeaders);
			}
			throw e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Fresh while younger than its lifetime, and than a max-age the request itself asks for
	 * (Cache-Control: max-age=30 takes a copy older than 30 s back to the server).
	 */
	private static boolean isFresh(Cache.Entry entry, Request<?> request) {
		long lifetime = entry.ttl;
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			if (header.getKey().equalsIgnoreCase("Cache-Control")) {
				Matcher m = MAX_AGE.matcher(header.getValue());
				if (m.find()) {
					lifetime = Math.min(lifetime, Long.parseLong(m.group(1)));
				}
			}
		}
		long age = System.currentTimeMillis() / 1000 - entry.serverDate;
		return lifetime > 0 && age < lifetime;
	}

	/**
	 * The answer's headers, values of a repeated header joined with ", ". The final URL after
	 * redirects is added as X-Location, as the app keeps it with its cached pages.
	 */
	private static Map<String, String> headers(HttpURLConnection connection) {
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			if (field.getKey() != null) {
				headers.put(field.getKey(), String.join(", ", field.getValue()));
			}
		}
		headers.put("X-Location", connection.getURL().toString());
		return headers;
	}

	/** The body, unpacked when gzip; an error status reads the error body, which may be absent. */
	private static byte[] readBody(HttpURLConnection connection, int statusCode) throws IOException {
		InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return null;
		}
		try {
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] block = new byte[4096];
			int read;
			while ((read = in.read(block)) != -1) {
				buffer.write(block, 0, read);
			}
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}
}
