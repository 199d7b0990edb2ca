/*
 * Holds the result of one cache request: a status code, the raw body bytes, the URL and a content
 * type, plus views derived from them on first use. The headers come from the stored metadata for
 * the URL, looked up through the WebCache helper. The decoded string, the parsed JSON, the
 * metadata object and the expiration date are each computed once and kept in fields. Constructors
 * and setStatusCode keep isError in line with the status code. Static constants give shared
 * instances for common statuses, while the factory methods build a new instance on each call.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

/**
 * A CacheResponse contains the results from a request submitted to
 * our Cache interface.
 * 
 */
public class CacheResponse {
	public final static String RESPONSE_PARAM = "response_param";
	/**
	 * Stays null until prepareHeaders or a non-null setResponseHeaders fills it.
	 */
	private Map<String, String> mResponseHeaders = null;
	private byte[] data;
	private String url;

	private JSONObject resources;
	private JSONObject metadata;
	private String stringValue;
	private int statusCode;
	private String contentType;
	private Object parameter;

	public Object value;
	public JSONObject state;
	public boolean isError;
	
	private String location;
	
	/**
	 * Zero means not computed yet, -1 means no expiration is known, and any other value is in
	 * milliseconds.
	 */
	private long expirationDate;

	public static final CacheResponse NOT_FOUND = new CacheResponse(
			HttpURLConnection.HTTP_NOT_FOUND);

	public static final CacheResponse CONFLICT = new CacheResponse(
			HttpURLConnection.HTTP_CONFLICT);

	public static final CacheResponse FORBIDDEN = new CacheResponse(
			HttpURLConnection.HTTP_FORBIDDEN);

	public static final CacheResponse BAD_REQUEST = new CacheResponse(
			HttpURLConnection.HTTP_BAD_REQUEST);
	
	public static final CacheResponse UNAUTHORIZED = new CacheResponse(
			HttpURLConnection.HTTP_UNAUTHORIZED);

	public static final CacheResponse OK = new CacheResponse(
			HttpURLConnection.HTTP_OK);

	public static final CacheResponse SERVER_ERROR = new CacheResponse(
			HttpURLConnection.HTTP_INTERNAL_ERROR);
	

	public CacheResponse(int status_code) {
		this(null, null, status_code);
	}

	public CacheResponse(String url, byte[] data, int status_code) {
		this.url = url;
		this.statusCode = status_code;
		this.data = data;
		// True for every status of 400 and up, so 404 gives true and 304 gives false.
		this.isError = status_code >= HttpURLConnection.HTTP_BAD_REQUEST;
	}

	public CacheResponse(String url, byte[] data, int status_code,
			String contentType) {
		this.url = url;
		this.statusCode = status_code;
		this.data = data;
		// Goes through setContentType, so any parameters after ';' are dropped.
		this.setContentType(contentType);
		this.isError = status_code >= HttpURLConnection.HTTP_BAD_REQUEST;
	}

	/*
	 * Convenience methods for common empty responses
	 */

	public static CacheResponse okResponse() {
		return new CacheResponse(HttpURLConnection.HTTP_OK);
	}

	public static CacheResponse badRequestResponse() {
		return new CacheResponse(HttpURLConnection.HTTP_BAD_REQUEST);
	}

	public static CacheResponse notFoundResponse() {
		return new CacheResponse(HttpURLConnection.HTTP_NOT_FOUND);
	}

	public static CacheResponse notFoundResponse(String url) {
		return new CacheResponse(url, null, HttpURLConnection.HTTP_NOT_FOUND);
	}

	public static CacheResponse conflictResponse() {
		return new CacheResponse(HttpURLConnection.HTTP_CONFLICT);
	}

	public static CacheResponse forbiddenResponse() {
		return new CacheResponse(HttpURLConnection.HTTP_FORBIDDEN);
	}

	/*
	 *  JSON Response
	 */

	public static CacheResponse jsonResponse(String json) {
		JSONObject o = new JSONObject(json);
		// Parses the text and then uses the JSONObject's bytes, so the stored body is the object's
		// serialized form rather than the exact input string.
		return new CacheResponse("", o.getBytes(), HttpURLConnection.HTTP_OK, "application/json");
	}

	public static CacheResponse jsonResponse(JSONObject json) {
		return new CacheResponse("", json.getBytes(), HttpURLConnection.HTTP_OK, "application/json");
	}

	/*
	 * Create a cache response from URL and data for a JSON result. 
	 */
	public static CacheResponse jsonResponse(String url, byte[] data) {
		return new CacheResponse(url, data, HttpURLConnection.HTTP_OK, "application/json");
	}

	private void prepareHeaders() {
		// The lookup runs only while the map is null, so it happens at most once unless
		// setResponseHeaders replaces the map.
		if (mResponseHeaders == null) {
			WebCacheMetadata metadata;
			if (url == null) {
				metadata = null;
			} else {
				metadata = WebCache.getInstance().getHelper()
						.getMetadata(url);
			}

			if (metadata == null) {
				// With no URL or no stored metadata, the map is empty, so getHeader returns null
				// for every key.
				mResponseHeaders = Collections.emptyMap();
			} else {
				mResponseHeaders = metadata.parseHeaders();
			}
		}
	}

	public String getContentType() {
		if (contentType == null) {
			// Falls back to the stored content-type header. An empty string is cached when that
			// header is missing, so the lookup is not repeated.
			setContentType(getHeader("content-type"));
			if (contentType == null) {
				contentType = "";
			}
		}
		return contentType;
	}

	public byte[] getData() {
		return data;
	}

	public String getHeader(String key) {
		prepareHeaders();
		// Case-insensitive linear scan, so "Content-Type" matches a stored "content-type".
		key = key.toLowerCase();
		for (String k : mResponseHeaders.keySet()) {
			if (key.equals(k.toLowerCase())) {
				return mResponseHeaders.get(k);
			}
		}
		return null;
	}

	public JSONObject getJSONResources() {
		// If parsing fails, resources stays null, and the parse is tried again on the next call.
		if (resources == null && data != null) {
			try {
				resources = new JSONObject(getStringValue());
			} catch (Exception e) {

			}
		}
		return resources;
	}

	/**
	 * Returns the headers for this response
	 *
	 * @return A map with the headers for the response
	 */
	public Map<String, String> getResponseHeaders() {
		prepareHeaders();
		return mResponseHeaders;
	}

	
	/**
	 * Gets the JSONObject containing the metadata from the result
	 * 
	 * @return The metadata as a JSONObject
	 */
	public JSONObject getMetadata() {
		// Tries, in order, a "metadata" key in already-parsed resources, then an HTML marker tag,
		// then a "meta" key in a JSON body.
		if (metadata == null) {
			if (resources != null) {
				metadata = resources.optJSONObject("metadata");
			}

			if (metadata == null) {

				if (data == null) {/* no-op */
				} else {
					String input = null;
					try {
						input = getStringValue();
					} catch (Exception e) {
						
					}
					if (input == null) {
						/* no-op */
					} else {
						String type = getContentType();
						// Matches an html or xhtml subtype or a +html suffix. For example,
						// "application/xhtml+xml" matches because "xhtml" is followed by a word
						// boundary.
						if (type.matches("^.*/(x?html\\b.*|.*\\+x?html\\b.*)$")) {
							int keyPos = input.indexOf("<meta name='troposphere' value='");
							if (keyPos >= 0) {
							    // 32 is the length of the marker string above, so startPos points
							    // at the first character of the JSON. The JSON ends at the next
							    // single quote; without one, or with malformed JSON, the metadata
							    // stays empty.
							    int startPos = keyPos + 32;
							    keyPos = input.indexOf('\'', startPos + 1);
							    try {
							        String json = input.substring(startPos, keyPos);
							        metadata = new JSONObject(json);
							    } catch (Exception e) {
							    }
							}
						} else if (type.matches("^.*/(json\\b.*|.*\\+json\\b.*)$")) {
							try {
								// If the body does not parse, getJSONResources returns null and
								// the resulting exception is swallowed here.
								metadata = getJSONResources().getJSONObject("meta");
							} catch (Exception e) {

							}
						}

					}
				}
			}
		}

		// Never returns null. The empty object is cached, so later calls skip all parsing.
		if (metadata == null) {
			metadata = new JSONObject();
		}

		return metadata;
	}

	public Object getParameter() {
		return parameter;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStringValue() {
		if (stringValue == null && data != null) {
			try {
				// Decoded as UTF-8 once and reused afterwards.
				stringValue = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Do nothing
			}
		}

		return stringValue;
	}

	public String getURL() {
		return url;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue() {
		// The cast is unchecked, so a wrong T only fails as a ClassCastException where the caller
		// uses the result.
		return (T) value;
	}

	/**
	 * Checks if the response is valid
	 * 
	 * @return <code>true</code> if the response contains data it is valid
	 */
	public boolean isValid() {
		boolean result = false;
		int code = statusCode;
		// Needs status 200 or 304 and a non-empty body. A 404 with a body is not valid.
		if ((code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED)
				&& data != null && data.length > 0) {
			result = true;
		}
		return result;
	}

	public void notifyListener(WebCache.AsyncRequestListener listener) {
		Utils.notifyAsyncListener(listener, this);
	}

	public HashMap<String, Object> optMetadata() {
		// Returns the field as it stands: null if getMetadata has never run, with no lazy work.
		return metadata;
	}

	public void setContentType(String contentType) {
		if (contentType == null) {
			return;
		}
		// The reluctant group keeps the text before the first ';', so "text/html; charset=utf-8"
		// gives "text/html". An empty string does not match and leaves the field unchanged.
		Matcher m = Pattern.compile("(.+?)(;.*)?").matcher(contentType);
		if (m.matches()) {
			this.contentType = m.group(1);
		}
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setErrorStatusCode(int code) {
		// Adds {"error": {"http_status": code}} to the metadata. It does not change statusCode or
		// isError.
		HashMap<String, Object> metadata = (HashMap<String, Object>) getMetadata();
		HashMap<String, Integer> error = new HashMap<String, Integer>();
		error.put("http_status", code);
		metadata.put("error", error);
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}


	void setResponseHeaders(Map<String, String> headers) {
		// A null argument is ignored, so prepareHeaders can still load the headers later.
		if(headers!=null) mResponseHeaders = headers;
	}


	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		this.isError = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getLocation() {
		// Resolved once, from an explicit setLocation, then the "x-location" header, then the URL.
		if(location == null) {
			location = getHeader("x-location");
			if(location == null) {
				location = url;
			}
		}
		return location;
	}
	
	public long getExpirationDate(){
		// Computed once and cached. With date 1000 and freshnessLifetime 60, the result is (1000 +
		// 60) * 1000 = 1060000, so both inputs are treated as seconds. Missing metadata or a
		// lifetime of 0 or less caches -1.
		if(expirationDate == 0) {
			WebCacheMetadata m = WebCache.getInstance().getHelper().getMetadata(url);
			expirationDate = (m == null) ? -1 : (m.freshnessLifetime <= 0) ? -1 : (m.date + m.freshnessLifetime) * 1000;
		}
		return expirationDate;
	}

}
