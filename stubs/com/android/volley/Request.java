/*
 * Stand-in for the app's forked Volley (com.android.volley.Request), written from the app's
 * callers: a small replacement, not the library's code.
 */
package com.android.volley;

import java.util.Collections;
import java.util.Map;

/**
 * One request for a URL. The queue dispatches it on a worker thread, turns the answer (or the
 * failure) into a T there, and delivers that T on the main thread unless the request was
 * cancelled.
 */
public abstract class Request<T> {
	private final String mUrl;
	private volatile Object mTag;
	private volatile boolean mCanceled;

	public Request(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public void cancel() {
		mCanceled = true;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	/** The HTTP method to send. */
	public String getMethod() {
		return "GET";
	}

	/** The body to send, or null for none. */
	public byte[] getBody() {
		return null;
	}

	/** Headers sent with the request besides the user agent and the cache validators. */
	public Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	/** Whether an answer with this status and these headers may be stored in the cache. */
	public abstract boolean shouldCache(int statusCode, Map<String, String> headers);

	/** Worker thread: the answer, from the network or the cache. */
	protected abstract T parseNetworkResponse(NetworkResponse response);

	/** Worker thread: no answer could be had. */
	protected abstract T parseNetworkError(Exception cause);

	/** Main thread: the result of one of the parse methods. */
	protected abstract void deliverResponse(T response);
}
