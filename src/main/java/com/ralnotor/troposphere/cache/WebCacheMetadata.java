package com.ralnotor.troposphere.cache;

import android.database.Cursor;

import com.ralnotor.troposphere.utils.Utils;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

/**
 * One row of the metadata table: a cached answer's status, when it was stored and for how long it
 * stays fresh (both in seconds), flags, and its headers as "Name: value" lines.
 */
public class WebCacheMetadata {
	/** The body is kept in a file rather than in the data store. */
	private static final int FLAG_DATA_IN_FILE = 1;
	private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)");

	public final String url;
	public final int statusCode;
	public final long date;
	public final int flags;
	public final String headers;
	public final long freshnessLifetime;

	/**
	 * Metadata for an answer received now.
	 */
	WebCacheMetadata(String url, int statusCode, String headers) {
		this.url = url;
		this.statusCode = statusCode;
		this.date = System.currentTimeMillis() / 1000;
		this.flags = 0;
		this.headers = headers;
		this.freshnessLifetime = computeFreshnessLifetime();
	}

	public WebCacheMetadata(Cursor cursor) {
		this.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		this.statusCode = cursor.getInt(cursor.getColumnIndexOrThrow("status_code"));
		this.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
		this.flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
		this.headers = cursor.getString(cursor.getColumnIndexOrThrow("headers"));
		this.freshnessLifetime = cursor.getLong(cursor.getColumnIndexOrThrow("freshness_lifetime"));
	}

	/**
	 * Seconds from Cache-Control max-age, else Expires minus Date, else 0.
	 */
	private long computeFreshnessLifetime() {
		String cacheControl = getHeader("cache-control");
		if (cacheControl != null) {
			Matcher m = MAX_AGE.matcher(cacheControl.toLowerCase());
			if (m.find()) {
				return Long.parseLong(m.group(1));
			}
		}
		Date expires = parseDate(getHeader("expires"));
		Date serverDate = parseDate(getHeader("date"));
		if (expires != null && serverDate != null) {
			return (expires.getTime() - serverDate.getTime()) / 1000;
		}
		return 0;
	}

	private static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		// The shared format is not thread-safe.
		synchronized (WebCache.DATE_FORMAT) {
			try {
				return WebCache.DATE_FORMAT.parse(value);
			} catch (ParseException e) {
				return null;
			}
		}
	}

	public String getHeader(String name) {
		return Utils.getHeader(headers, name.toLowerCase());
	}

	public long getFreshnessLifetime() {
		return freshnessLifetime;
	}

	public boolean isDataInFile() {
		return (flags & FLAG_DATA_IN_FILE) != 0;
	}

	/**
	 * True when the answer may not be served without asking the server (Cache-Control no-cache
	 * or must-revalidate).
	 */
	public boolean isStrictRevalidate() {
		String cacheControl = getHeader("cache-control");
		if (cacheControl == null) {
			return false;
		}
		cacheControl = cacheControl.toLowerCase();
		return cacheControl.contains("no-cache") || cacheControl.contains("must-revalidate");
	}

	/**
	 * The headers as a map whose names match without regard to case.
	 */
	public Map<String, String> parseHeaders() {
		return parseHeaders(headers);
	}

	static Map<String, String> parseHeaders(String headers) {
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (headers == null) {
			return map;
		}
		for (String line : headers.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return map;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("url", url);
		json.put("status_code", statusCode);
		json.put("date", date);
		json.put("flags", flags);
		json.put("headers", headers);
		json.put("freshness_lifetime", freshnessLifetime);
		return json;
	}
}
