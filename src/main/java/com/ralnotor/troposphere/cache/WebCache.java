/*
 * Fronts every network fetch with a persistent HTTP cache: metadata rows live in a SQLite helper,
 * bodies live in WebCacheData, with BundleCache as a fallback source for bodies. Synchronous
 * lookups go through get(String, boolean), which serves fresh entries directly, revalidates stale
 * ones with conditional headers via validate, and hands everything else to fetch. Redirects are
 * saved like other responses and followed by getRedirectedResponse up to a fixed depth.
 * Asynchronous lookups go to a Volley RequestQueue whose Cache is VolleyProxyCache over the same
 * helper. When the device is offline, cached copies are served unless an entry requires strict
 * revalidation.
 */
package com.ralnotor.troposphere.cache;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;

import androidx.collection.LruCache;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.bson.BSONParser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.jsonmap.JSONObject;

public class WebCache {
	/**
	 * Milliseconds; openConnection applies it to both the connect timeout and the read timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 10 * 1000;

	/**
	 * Holds one metadata row per URL (status, headers, body size), keyed by the URL with its
	 * fragment removed; the bodies themselves are stored separately in WebCacheData.
	 */
	private final WebCacheSQLiteHelper helper = new WebCacheSQLiteHelper();
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	private HurlStack hurlStack;
	public static final String ANDROID_ASSET_FONTS = "/android_asset/fonts";
	/**
	 * Used as the status when no more specific code applies, for example when any exception
	 * escapes the get paths.
	 */
	public static final int DEFAULT_RESPONSE_ERROR = 599;
	/**
	 * Scheme plus host plus a trailing slash from the initial URL; the port, path and query are
	 * dropped, and it stays null if the URI cannot be parsed.
	 */
	public static String CACHE_URL;
	public static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/ERD62) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17 Troposphere/5 (059a8df0) trsc/4.1.0 (4ca5d58b)";

	/**
	 * English locale so that day and month names keep the fixed English form used in HTTP date
	 * headers, whatever the device language.
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

	static {
		try {
			URI uri = new URI(Config.getInitialUrl());
			CACHE_URL = uri.getScheme() + "://" + uri.getHost() + "/";
		} catch (URISyntaxException ignored) {
		}
	}

	/**
	 * The singleton is built once, by class initialization, the first time getInstance reads this
	 * field.
	 */
	private static final class InstanceHolder {
		public final static WebCache instance = new WebCache();
	}

	private WebCache() {
		// The helper is initialized first because VolleyProxyCache, created below and started with
		// the queue, reads and writes through it.
		this.helper.init();

		// Disable HTTP keep-alive connections.
		System.setProperty("http.keepAlive", "false");

		hurlStack = new HurlStack();
		hurlStack.setUserAgent(USER_AGENT);
		// Instantiate the RequestQueue with the cache and network.
		VolleyProxyCache proxyCache = new VolleyProxyCache();
		// The same VolleyProxyCache instance is given to both the queue and the network layer.
		mRequestQueue = new RequestQueue(proxyCache, new BasicNetwork(hurlStack, proxyCache));
		// Start the queue
		mRequestQueue.start();
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// LruCache without a sizeOf override counts entries, so this keeps the 20 most
			// recently used bitmaps by URL.
			private final LruCache<String, Bitmap> cache = new LruCache<>(20);

			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});

		// The sync manager is created before CookieManager.getInstance is used, which older
		// Android versions need.
		CookieSyncManager.createInstance(BaseApp.getInstance());
		CookieManager webViewCookies = CookieManager.getInstance();
		webViewCookies.setAcceptCookie(true);
		PersistentCookieStore store = new PersistentCookieStore(BaseApp.getInstance(), webViewCookies);
		// Installs a process-wide CookieHandler that accepts every cookie, so HttpURLConnection
		// requests made anywhere in the process store and send cookies through this
		// PersistentCookieStore, which is also handed the WebView cookie manager.
		CookieHandler.setDefault(new java.net.CookieManager(store, CookiePolicy.ACCEPT_ALL));
	}

	public static WebResourceResponse assetFont(String URL) {
		String assetPath;
		InputStream inputStream;
		try {
			// Keeps everything after the marker and prefixes "fonts", so a URL ending in
			// "/android_asset/fonts/a.ttf" opens the asset "fonts/a.ttf".
			assetPath = "fonts" + URL.substring(URL.indexOf(ANDROID_ASSET_FONTS) + ANDROID_ASSET_FONTS.length());
			inputStream = BaseApp.getInstance().getAssets().open(assetPath);
		} catch (IOException e) {
			return null;
		}
		// The MIME type and encoding are left null; on any IOException opening the asset, the
		// method returns null instead.
		return new WebResourceResponse(null, null, inputStream);

	}

	private boolean canMakeQuickReturn(CacheRequest request) {
		return false;
	}

	/**
	 * Response headers are attached only when metadata exists; with null metadata the response has
	 * a body and status but no headers.
	 */
	private static CacheResponse createCacheResponse(String originalUrl, byte[] content, int statusCode, WebCacheMetadata metadata) {
		CacheResponse cacheResponse = new CacheResponse(originalUrl, content, statusCode);
		if (metadata != null) {
			cacheResponse.setResponseHeaders(metadata.parseHeaders());
		}
		return cacheResponse;
	}

	/**
	 * The connection may be one that validate has already answered; the network request is made
	 * only when none is passed in. The referrer is sent, and the depth is carried into
	 * getRedirectedResponse so redirect chains stay bounded.
	 */
	private CacheResponse fetch(String url, HttpURLConnection connection, WebCacheMetadata metadata, String originalUrl, String referrer, int recursionDepth) {
		int responseCode = DEFAULT_RESPONSE_ERROR;

		// True when nothing is cached or the entry demands strict revalidation; failures then
		// return the error code with no body, otherwise the cached body is returned as 200.
		boolean stubResponse = (metadata == null || metadata.isStrictRevalidate() == true);
		try {
			if (connection == null) {
				connection = openConnection(url, metadata, referrer);
			}

			responseCode = connection.getResponseCode();

			if (isRedirect(responseCode) == true) {
				if (isCacheable(url, connection) == true) {
					// Redirect metadata is saved with a body size of 0, then the Location target
					// is fetched one level deeper, with this URL as the referrer.
					this.helper.save(url, connection.getURL().toString(), responseCode, connection.getHeaderFields(), 0);
				}
				return getRedirectedResponse(connection.getHeaderField("location"), recursionDepth + 1, originalUrl, url);
			}
			// Only 200, 203 and 500 fall through to reading the body, so the 5xx fallback below is
			// reached for codes 501 to 599.
			if (responseCode != 200 && responseCode != 203 && responseCode != 500) {
				// On a server error, fall back to the cached data when it may be served without revalidation.
				if (stubResponse == false && responseCode >= 500 && responseCode < 600) {
					CacheResponse response = new CacheResponse(originalUrl, getData(metadata), 200);
					response.setLocation(connection.getURL().toString());
					response.setContentType(connection.getContentType());
					return response;
				}

				// For example, a 404 with nothing cached returns 404 and no body, while a 404 for
				// a cached, non-strict entry returns the cached body as 200.
				if (stubResponse == true) {
					return createCacheResponse(originalUrl, null, responseCode, metadata);
				}
				return createCacheResponse(originalUrl, getData(metadata), 200, metadata);
			}

			InputStream in = null;
			ByteArrayOutputStream buffer = null;
			try {
				in = connection.getInputStream();
				String encoding = connection.getContentEncoding();
				// The body is unzipped only when the encoding is exactly "gzip"; any other value
				// is read as is.
				if (encoding != null && encoding.equals("gzip")) {
					in = new GZIPInputStream(in);
				}
				buffer = new ByteArrayOutputStream();
				byte[] block = new byte[4096];
				while (true) {
					int bytesRead = in.read(block);
					if (bytesRead == -1) {
						break;
					}
					buffer.write(block, 0, bytesRead);
				}
				;
				byte[] data = buffer.toByteArray();

				// Metadata and body are stored only when the response carries a validator or an
				// expiry; a no-store response instead deletes any existing entry inside
				// isCacheable.
				if (isCacheable(url, connection) == true) {
					this.helper.save(url, connection.getURL().toString(), responseCode, connection.getHeaderFields(), data.length);
					WebCacheData.put(url, data);
				}

				CacheResponse response = new CacheResponse(originalUrl, data, responseCode);
				response.setLocation(connection.getURL().toString());
				response.setContentType(connection.getContentType());
				return response;
			} finally {
				if (in != null) {
					in.close();
				}
				if (buffer != null) {
					buffer.close();
				}
			}
		} catch (MalformedURLException urlex) {
			// I have no idea what to do with invalid URLs. Just report that
			// something is wrong with user's request.
			responseCode = 400;
		} catch (ProtocolException protocolex) {
			// A ProtocolException is reported as 500.
			responseCode = 500;
		} catch (UnknownHostException uhex) {
			// A host that cannot be resolved maps to 450 when the device is offline and to 400
			// otherwise.
			if (Utils.isInternetAvailable() == false) {
				responseCode = 450;
			} else {
				responseCode = 400;
			}
		} catch (ConnectException cex) {
			responseCode = 450;
		} catch (SocketException sex) {
			// When online, responseCode keeps its last value: 599 if no status was read, or the
			// HTTP status if the failure came while reading the body.
			if (Utils.isInternetAvailable() == false) {
				responseCode = 450;
			}
		} catch (SocketTimeoutException stex) {
			if (Utils.isInternetAvailable() == false) {
				responseCode = 450;
			} else {
				responseCode = 408;
			}
		} catch (IOException ioex) {
			// TODO: Get some info from the exception about what happened. It is
			// still considered internal server error but fine.. meh..
			responseCode = 599;
		} finally {
			if (connection != null) {
				// This also disconnects a connection passed in by the caller, whose own finally
				// block disconnects it again.
				connection.disconnect();
			}
		}

		// Every caught failure ends here, using the same stub-or-cached rule as the non-success
		// statuses above.
		if (stubResponse == true) {
			return createCacheResponse(originalUrl, null, responseCode, metadata);
		} else {
			return createCacheResponse(originalUrl, getData(metadata), 200, metadata);
		}
	}

	private static byte[] getData(WebCacheMetadata metadata) {
		if (metadata == null) {
			return null;
		}

		// Bodies come from WebCacheData first; a null or empty result falls back to BundleCache
		// for the same URL.
		byte[] data = WebCacheData.get(metadata.url, metadata.isDataInFile());
		if (data == null || data.length == 0) {
			data = BundleCache.getInstance().getData(metadata.url);
		}
		return data;
	}

	private static CacheResponse getFromLocalstorage(String url) {
		byte[] value = Localstorage.get(url);
		// A missing or zero-length value is reported as 404, so an empty stored value cannot be
		// told apart from an absent one.
		if (value == null || value.length == 0) {
			return new CacheResponse(url, null, 404);
		}
		return new CacheResponse(url, value, 200);
	}

	public static ImageLoader getImageLoader() {
		return WebCache.getInstance().mImageLoader;
	}

	public static WebCache getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Follows one hop of a redirect chain. Cached fresh redirects are followed without any network
	 * request, and stale ones are revalidated like get(String, boolean) does. Reaching depth 6
	 * stops with 500: a fetch started at depth 0 follows hops at depths 1 to 5.
	 */
	private CacheResponse getRedirectedResponse(String url, int recursionDepth, String originalUrl, String referrer) {
		if (url == null) {
			return new CacheResponse(originalUrl, null, 404);
		}
		if (recursionDepth == 6) {
			return new CacheResponse(originalUrl, null, 500);
		}

		WebCacheMetadata metadata = this.helper.getMetadata(url);

		if (!Environment.env.isInternetAvailable()) {
			if (metadata == null || metadata.isStrictRevalidate()) {
				// Offline with nothing usable returns 450 and passes null metadata, so no headers
				// are attached.
				return createCacheResponse(originalUrl, null, 450, null);
			}

			if (isRedirect(metadata.statusCode)) {
				return getRedirectedResponse(metadata.getHeader("location"), recursionDepth + 1, originalUrl, url);
			}

			return createCacheResponse(originalUrl, getData(metadata), 200, metadata);
		}

		HttpURLConnection c = null;
		try {
			CacheResponse response;

			if (metadata != null) {
				if (isStale(metadata) == false) {
					if (isRedirect(metadata.statusCode)) {
						return getRedirectedResponse(metadata.getHeader("location"), recursionDepth + 1, originalUrl, url);
					}
					// A fresh entry is returned with its stored status code, whereas revalidated
					// or offline copies are reported as 200.
					return createCacheResponse(originalUrl, getData(metadata), metadata.statusCode, metadata);
				}
				c = openConnection(url, metadata, null);
				int responseCode = validate(c, metadata);
				// 304 means the cached bytes are reused and the stored metadata is refreshed from
				// the new response headers.
				if (responseCode == 304) {
					byte[] data = getData(metadata);
					if (isCacheable(url, c) == true) {
						this.helper.save(url, c.getURL().toString(), responseCode, c.getHeaderFields(), data.length);
					}
					response = createCacheResponse(originalUrl, data, 200, metadata);
					return response;

				}
				if (isRedirect(responseCode) == true) {
					return getRedirectedResponse(c.getHeaderField("location"), recursionDepth + 1, originalUrl, url);
				}

			}

			// When metadata exists, c has already been answered by validate, and fetch reads that
			// same response; when there is no metadata, c is null and fetch opens its own
			// connection with the referrer.
			response = fetch(url, c, metadata, originalUrl, referrer, recursionDepth);
			return response;

		} catch (Exception ex) {
			// Any exception not handled inside fetch or validate is reported as 599 with no body.
			return new CacheResponse(originalUrl, null, DEFAULT_RESPONSE_ERROR);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	public static boolean isAssetFont(String URL) {
		// A plain substring test, so the marker may appear anywhere in the URL.
		return URL.contains(ANDROID_ASSET_FONTS);
	}

	/* Request cache rules */
	public static boolean isCacheable(int statusCode, Map<String, String> headers) {
		// Header keys are looked up with exact case in this map. The no-store test ignores case,
		// but the max-age test does not.
		if (headers == null) {
			return false;
		}
		String cacheControl = headers.get("Cache-Control");
		if (cacheControl != null && cacheControl.toLowerCase().contains("no-store")) {
			return false;
		}

		if (statusCode != 200 && statusCode != 203 && isRedirect(statusCode) == false) {
			return false;
		}
		return ((cacheControl != null && cacheControl.contains("max-age"))
				|| headers.get("Expires") != null
				|| headers.get("Last-Modified") != null
				|| headers.get("Etag") != null);
	}

	/**
	 * Has a side effect: a no-store response removes any existing entry for the URL before
	 * returning false.
	 */
	private boolean isCacheable(String url, HttpURLConnection connection) {
		String cacheControl = connection.getHeaderField("cache-control");
		if (cacheControl != null && cacheControl.toLowerCase().contains("no-store")) {
			delete(url);
			return false;
		}

		int statusCode;
		try {
			statusCode = connection.getResponseCode();
		} catch (IOException e) {
			return false;
		}
		if (statusCode != 200 && statusCode != 203 && isRedirect(statusCode) == false) {
			return false;
		}
		return ((cacheControl != null && cacheControl.contains("max-age"))
				|| connection.getHeaderField("Expires") != null
				|| connection.getHeaderField("Last-Modified") != null
				|| connection.getHeaderField("Etag") != null);
	}

	public static boolean isRedirect(int statusCode) {
		// Only these four codes count as redirects; 300 and 304 do not, so they are not followed
		// or treated as redirects.
		return (statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307);
	}

	private static boolean isStale(WebCacheMetadata metadata) {
		// A lifetime of zero or less marks every entry stale, forcing revalidation.
		if (metadata.freshnessLifetime <= 0) {
			return true;
		}
		long now = System.currentTimeMillis() / 1000;
		// Both values are in seconds. With a date of 1000 and a lifetime of 60, the entry is fresh
		// at 1059 and stale from 1060.
		long age = now - metadata.date;

		return (age >= metadata.freshnessLifetime);
	}

	private static HttpURLConnection openConnection(String url, WebCacheMetadata metadata, String referrer) throws IOException {
		HttpURLConnection connection = openConnection(new URL(url));
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		connection.setUseCaches(false);
		connection.addRequestProperty("User-Agent", USER_AGENT);
		connection.addRequestProperty("Accept-Encoding", "gzip");

		// Redirects are not followed automatically, so the cache can store each hop and count the
		// depth itself.
		connection.setInstanceFollowRedirects(false);
		if (metadata != null) {
			// Stored validators become conditional request headers, so an unchanged resource can
			// answer 304 instead of sending the body again.
			String lastModified = metadata.getHeader("last-modified");
			if (lastModified != null) {
				connection.addRequestProperty("If-Modified-Since", lastModified);
			}
			String etag = metadata.getHeader("etag");
			if (etag != null) {
				connection.addRequestProperty("If-None-Match", etag);
			}

		}
		if (referrer != null) {
			connection.addRequestProperty("Referer", referrer);
		}
		return connection;
	}

	public static HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.addRequestProperty("User-Agent", USER_AGENT);
		connection.addRequestProperty("Accept-Encoding", "gzip");
		// Headers shared by every request opened through this class.
		connection.setRequestProperty("Accept", "*/*");
		return connection;
	}

	public static void setUserAgent(String userAgent) {
		if (userAgent != null) {
			// The suffix is appended to the given value. A null argument keeps the current value
			// but still pushes it to the Volley stack, and the call creates the singleton if it
			// does not exist yet.
			USER_AGENT = userAgent + " Troposphere/5 (059a8df0) trsc/4.1.0 (4ca5d58b)";
		}

		WebCache.getInstance().hurlStack.setUserAgent(USER_AGENT);
	}

	/**
	 * Returns the real status only for 304, 200, 300, 301, 302 and 303. For a non-strict entry,
	 * any other outcome becomes 304, so the caller serves the cached copy; for example, a 404 or a
	 * 307 on such an entry yields 304. Strict entries get the status itself or the mapped network
	 * error, with 599 when some other IOException occurs.
	 */
	private static int validate(HttpURLConnection connection, WebCacheMetadata metadata) {
		int responseCode = DEFAULT_RESPONSE_ERROR;
		try {
			responseCode = connection.getResponseCode();
			if (responseCode == 304 || responseCode == 200 || responseCode == 300 || responseCode == 301 || responseCode == 302 || responseCode == 303) {
				return responseCode;
			}

		} catch (ProtocolException ex) {
			responseCode = 500;
		} catch (UnknownHostException uhex) {
			if (Utils.isInternetAvailable() == false) {
				responseCode = 450;
			} else {
				responseCode = 400;
			}
		} catch (SocketException sex) {
			if (Utils.isInternetAvailable() == false) {
				responseCode = 450;
			} else {
				responseCode = 599;
			}
		} catch (SocketTimeoutException stex) {
			if (Utils.isInternetAvailable() == false) {
				responseCode = 450;
			} else {
				responseCode = 408;
			}
		} catch (IOException iox) {
		}
		if (metadata.isStrictRevalidate() == true) {
			return responseCode;
		} else {
			return 304;
		}
	}

	public boolean cancelAll(Object tag) {
		// A null tag returns false without touching the queue.
		return (tag != null) && mRequestQueue.cancelAll(tag);
	}

	/* Delete from the web cache and the database. */
	public void delete(String URL) {
		// Locks on the same monitor as setVersion. Local-storage URLs are removed only from
		// Localstorage, never from the helper or WebCacheData.
		synchronized (this) {
			if (URL.startsWith("http://localstorage")) {
				Localstorage.remove(URL);
				return;
			}
			this.helper.delete(URL);
			WebCacheData.delete(URL);
		}
	}

	/**
	 * Returns the same request object it was given, whichever path handles it; ordinary URLs are
	 * answered later by the Volley queue.
	 */
	public CacheRequest get(CacheRequest request) {
		// canMakeQuickReturn is always false, so no request returns here.
		if (Utils.isUiThread() == true && request.getUrl().matches("https?://.*") && canMakeQuickReturn(request) == true) {
			return request;
		}

		// The app's own URLs are answered as get(url) answers them, on a thread of their own.
		String url = Utils.removeFragment(request.getUrl());
		if (url.startsWith("http://localstorage") || url.toLowerCase().startsWith("http://troposphere/debug/webcache/metadata")) {
			new Thread(() -> request.deliver(get(url))).start();
			return request;
		}

		mRequestQueue.add(request);
		return request;
	}

	public CacheRequest get(String url, AsyncRequestListener requestListener) {
		return get(url, requestListener, null);
	}

	public CacheRequest get(String url, AsyncRequestListener requestListener, HashMap<String, Object> args) {
		// args is handed to the request unchanged and may be null.
		CacheRequest request = new CacheRequest(url, requestListener, args);
		return get(request);
	}

	public CacheResponse get(String url) {
		// Uses the normal freshness rules, with forceRefresh set to false.
		return get(url, false);
	}

	public CacheResponse get(String url, JSONObject headers) {
		// headers must not be null. A Cache-Control value of exactly "max-stale" serves whatever
		// is stored, without checking freshness or using the network, and returns NOT_FOUND when
		// nothing is stored.
		if ("max-stale".equals(headers.optString("Cache-Control"))) {
			String urlWithoutFragment = Utils.removeFragment(url);
			WebCacheMetadata metadata = this.helper.getMetadata(urlWithoutFragment);
			if (metadata == null) {
				return CacheResponse.NOT_FOUND;
			}
			return createCacheResponse(url, getData(metadata), 200, metadata);
		}

		return get(url);
	}

	/**
	 * The fragment is removed for lookups, but url_ keeps it and is used in responses and as the
	 * redirect referrer.
	 */
	public CacheResponse get(String url_, boolean forceRefresh) {
		String url = Utils.removeFragment(url_);
		if (url.toLowerCase().startsWith("http://troposphere/debug/webcache/metadata")) {
			// This debug prefix is matched regardless of case and answered from a search of the
			// metadata table.
			return this.helper.search(url);
		}

		if (url.startsWith("http://localstorage")) {
			return getFromLocalstorage(url);
		}

		WebCacheMetadata metadata = this.helper.getMetadata(url);
		// Offline, the cached body is served as 200, or a cached redirect is followed from cache;
		// a strict or missing entry gives 450.
		if (!Environment.env.isInternetAvailable()) {
			if (metadata == null || metadata.isStrictRevalidate()) {
				return createCacheResponse(url_, null, 450, metadata);
			}
			if (isRedirect(metadata.statusCode)) {
				return getRedirectedResponse(metadata.getHeader("location"), 1, url_, url_);
			}
			return createCacheResponse(url_, getData(metadata), 200, metadata);
		}

		HttpURLConnection c = null;
		try {
			CacheResponse response = null;

			if (metadata == null) {
				c = null;
			} else {
				// When forceRefresh is true and an entry exists, the cached entry is returned
				// without any staleness check or network request.
				if (forceRefresh == true || isStale(metadata) == false) {
					if (isRedirect(metadata.statusCode)) {
						return getRedirectedResponse(metadata.getHeader("location"), 1, url_, url_);
					}
					return createCacheResponse(url_, getData(metadata), metadata.statusCode, metadata);
				}

				c = openConnection(url, metadata, null);
				int responseCode = validate(c, metadata);
				if (responseCode == 304) {
					byte[] data = getData(metadata);
					if (isCacheable(url, c) == true) {
						this.helper.save(url, c.getURL().toString(), responseCode, c.getHeaderFields(), data.length);
					}
					response = createCacheResponse(url_, data, 200, metadata);
					return response;
				}

				if (isRedirect(responseCode) == true) {
					return getRedirectedResponse(c.getHeaderField("location"), 1, url_, url_);
				}
			}

			// A first-level fetch starts at depth 0 with no referrer.
			response = fetch(url, c, metadata, url_, null, 0);
			return response;

		} catch (Exception ex) {
			return new CacheResponse(url_, null, DEFAULT_RESPONSE_ERROR);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	public byte[] getCachedData(String url) {
		// The URL is used as given; unlike get, the fragment is not removed first.
		WebCacheMetadata metadata = this.helper.getMetadata(url);
		if (metadata == null) {
			return null;
		}

		return getData(metadata);
	}

	public int getErrorCode(Throwable x) {
		// Starts at 450, which stays for name-resolution and socket errors while offline. For
		// example, UnknownHostException gives 400 online and 450 offline; a timeout always gives
		// 408; FileNotFoundException gives 404; any unlisted type gives 599.
		int errorCode = 450;
		if (x instanceof MalformedURLException) {
			errorCode = 450;
		} else if (x instanceof ProtocolException) {
			errorCode = 500;
		} else if (x instanceof UnknownHostException) {
			if (Utils.isInternetAvailable()) {
				errorCode = 400;
			}
		} else if (x instanceof SocketException) {
			if (Utils.isInternetAvailable()) {
				errorCode = 599;
			}
		} else if (x instanceof SocketTimeoutException) {
			errorCode = 408;
		} else if (x instanceof FileNotFoundException) {
			errorCode = 404;
		} else {
			errorCode = 599;
		}
		return errorCode;
	}

	public WebCacheSQLiteHelper getHelper() {
		return helper;
	}

	public int getVersionOfDatabase(String name) {
		int databaseVersion = this.helper.getDBVersion(name);
		// Zero means the helper has no version for this name, so the version bundled in
		// BundleCache is used.
		if (databaseVersion == 0) {
			return BundleCache.getVersionOfDatabase(name);
		}

		return databaseVersion;
	}

	public boolean hasUnfinishedRequests(String url) {

		return mRequestQueue.hasUnfinishedRequests(url);
	}

	public void setVersion(String name, int version) {
		// Shares the instance monitor with delete.
		synchronized (this) {
			this.helper.setDBVersion(name, version);
		}
	}

	public void updateWithBSON(BSONParser.BSON bson) {
		String url = bson.url;
		byte[] data = bson.value;
		String headers = bson.headers;
		int statusCode = bson.statusCode;

		// A record without headers deletes the URL. Otherwise the body, if present, is stored, and
		// metadata is saved with the body length or 0.
		if (headers == null) {
			delete(url);
		} else {
			if (data != null) {
				WebCacheData.put(url, data);
			}

			this.helper.save(url, headers, statusCode, data == null ? 0 : data.length);
		}
	}

	/**
	 * Adapts Volley's Cache interface onto the helper and WebCacheData. Keys are stripped of
	 * fragments, matching the keys get uses. clear, initialize and invalidate do nothing.
	 */
	private class VolleyProxyCache implements Cache {

		@Override
		public void clear() {
		}

		@Override
		public Entry get(String key_) {
			String key = Utils.removeFragment(key_);
			Entry cacheEntry = new Entry();
			WebCacheMetadata metadata = WebCache.this.helper.getMetadata(key);
			if (metadata == null) {
				// A URL with no metadata row is a cache miss for Volley, which signals the miss
				// with null.
				return null;
			}
			cacheEntry.data = getData(metadata);
			cacheEntry.etag = metadata.getHeader("etag");
			cacheEntry.ttl = metadata.getFreshnessLifetime();
			cacheEntry.serverDate = metadata.date;
			cacheEntry.lastModified = metadata.getHeader("last-modified");
			cacheEntry.strictRevalidate = metadata.isStrictRevalidate();
			// Headers are parsed from the stored metadata, so Volley sees the headers of the last
			// saved response.
			cacheEntry.responseHeaders = metadata.parseHeaders();

			return cacheEntry;
		}

		@Override
		public void initialize() {
		}

		@Override
		public void invalidate(String key, boolean fullExpire) {
		}

		@Override
		public void put(String key, Entry entry) {
			// Delegates to the interface's default method, so any status-aware handling happens in
			// the three-argument put.
			Cache.super.put(key, entry);
		}

		@Override
		public void put(String key_, Entry entry, int statusCode) {
			String key = Utils.removeFragment(key_);
			byte[] data = entry.data;
			// Metadata is saved even when there is no body, recorded with a size of 0.
			WebCache.this.helper.save(key, entry.responseHeaders, statusCode, data == null ? 0 : data.length);
			if (data != null) {
				WebCacheData.put(key, data);
			}
		}

		@Override
		public void remove(String key_) {
			String key = Utils.removeFragment(key_);
			// Only the metadata row is removed here; WebCacheData is not touched, unlike in
			// delete(String).
			WebCache.this.helper.delete(key);
		}
	}

	/**
	 * Empty implementations of all four callbacks, so a subclass overrides only the ones it needs.
	 */
	public static class AsyncRequestAdapter implements AsyncRequestListener {
		@Override
		public void onCancel() {
		}

		@Override
		public void processResponse(CacheResponse response) {
		}

		@Override
		public void requestFailed(CacheResponse response) {
		}

		@Override
		public void requestFinished(CacheResponse response) {
		}

	}

	public interface AsyncRequestListener {
		default void onCancel() {
		}

		default void processResponse(CacheResponse response) {
		}

		default void requestFailed(CacheResponse response) {
		}

		/**
		 * The only abstract callback, so a lambda can be used as a listener.
		 */
		void requestFinished(CacheResponse response);

	}
}
