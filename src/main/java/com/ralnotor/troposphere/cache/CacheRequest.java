package com.ralnotor.troposphere.cache;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * An asynchronous fetch through WebCache's request queue. The answer becomes a CacheResponse that
 * is processed off the main thread (the listener's processResponse, then Utils.processResponse
 * with the request's args as options) and handed to requestFinished, or requestFailed for an
 * error status, on the main thread. A cancelled request calls onCancel and delivers nothing.
 */
public class CacheRequest extends Request<CacheResponse> {
	private final WebCache.AsyncRequestListener listener;
	private final HashMap<String, Object> args;
	private final HashMap<String, String> headers = new HashMap<String, String>();
	private String method = "GET";
	private byte[] body;
	private boolean allow304;

	public CacheRequest(String url, WebCache.AsyncRequestListener listener) {
		this(url, listener, null);
	}

	public CacheRequest(String url, WebCache.AsyncRequestListener listener, HashMap<String, Object> args) {
		super(url);
		this.listener = listener;
		this.args = args;
	}

	/**
	 * A request with its own method, body and headers (the JS bridge); a null method is GET.
	 */
	public static CacheRequest createRequest(String url, WebCache.AsyncRequestListener listener, String method, String body, JSONObject headers) {
		CacheRequest request = new CacheRequest(url, listener);
		if (method != null) {
			request.method = method.toUpperCase(Locale.US);
		}
		if (body != null) {
			request.body = body.getBytes(StandardCharsets.UTF_8);
		}
		if (headers != null) {
			for (Map.Entry<String, Object> header : headers.entrySet()) {
				request.addRequestHeader(header.getKey(), String.valueOf(header.getValue()));
			}
		}
		return request;
	}

	public void addRequestHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * With true, a resource the server reports unchanged is answered with status 304 and no body
	 * instead of the stored body with 200.
	 */
	public void setAllow304(boolean allow304) {
		this.allow304 = allow304;
	}

	public void execute() {
		WebCache.getInstance().get(this);
	}

	public WebCache.AsyncRequestListener getListener() {
		return listener;
	}

	@Override
	public void cancel() {
		if (!isCanceled()) {
			super.cancel();
			listener.onCancel();
		}
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public byte[] getBody() {
		return body;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public boolean shouldCache(int statusCode, Map<String, String> headers) {
		return WebCache.isCacheable(statusCode, headers);
	}

	@Override
	protected CacheResponse parseNetworkResponse(NetworkResponse response) {
		CacheResponse cacheResponse;
		if (response.statusCode == 304 && !allow304) {
			cacheResponse = new CacheResponse(getUrl(), response.data, 200);
		} else if (response.statusCode == 304) {
			cacheResponse = new CacheResponse(getUrl(), null, 304);
		} else {
			cacheResponse = new CacheResponse(getUrl(), response.data, response.statusCode);
		}
		// The location and content type are read from these (X-Location, Content-Type).
		cacheResponse.setResponseHeaders(response.headers);
		return process(cacheResponse);
	}

	@Override
	protected CacheResponse parseNetworkError(Exception cause) {
		return process(new CacheResponse(getUrl(), null, WebCache.getInstance().getErrorCode(cause)));
	}

	private CacheResponse process(CacheResponse response) {
		Utils.processResponse(response, args, response.getContentType());
		listener.processResponse(response);
		return response;
	}

	/**
	 * Worker thread: an answer WebCache made itself, processed and delivered as the queue's are.
	 */
	void deliver(CacheResponse response) {
		process(response);
		TroposphereActivity.handler.post(() -> deliverResponse(response));
	}

	/**
	 * Main thread: the answer for this request, from the queue or from the action handler of an
	 * action:// URL.
	 */
	@Override
	public void deliverResponse(CacheResponse response) {
		if (isCanceled()) {
			return;
		}
		if (response.isError) {
			listener.requestFailed(response);
		} else {
			listener.requestFinished(response);
		}
	}
}
