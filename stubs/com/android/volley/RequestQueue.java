/*
 * Stand-in for the app's forked Volley (com.android.volley.RequestQueue), written from the app's
 * callers: a small replacement, not the library's code.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.ProtocolHandler;
import com.android.volley.toolbox.Volley;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each added request on a worker thread: a URL whose scheme has a protocol handler goes to
 * that handler, any other to the network (which answers from the cache where it can). The result
 * is delivered on the main looper unless the request was cancelled by then.
 */
public class RequestQueue {
	private static final int THREADS = 4;

	private final Cache mCache;
	private final Network mNetwork;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Set<Request<?>> mCurrentRequests = new HashSet<>();
	private ExecutorService mExecutor;

	public RequestQueue(Cache cache, Network network) {
		mCache = cache;
		mNetwork = network;
	}

	public void start() {
		mCache.initialize();
		mExecutor = Executors.newFixedThreadPool(THREADS);
	}

	public void add(final Request<?> request) {
		synchronized (mCurrentRequests) {
			mCurrentRequests.add(request);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				dispatch(request);
			}
		});
	}

	/** Cancels every unfinished request with this tag; true when there was one. */
	public boolean cancelAll(Object tag) {
		boolean found = false;
		synchronized (mCurrentRequests) {
			for (Request<?> request : mCurrentRequests) {
				if (tag.equals(request.getTag())) {
					request.cancel();
					found = true;
				}
			}
		}
		return found;
	}

	public boolean hasUnfinishedRequests(String url) {
		synchronized (mCurrentRequests) {
			for (Request<?> request : mCurrentRequests) {
				if (!request.isCanceled() && request.getUrl().equals(url)) {
					return true;
				}
			}
		}
		return false;
	}

	private void finish(Request<?> request) {
		synchronized (mCurrentRequests) {
			mCurrentRequests.remove(request);
		}
	}

	private <T> void dispatch(final Request<T> request) {
		if (request.isCanceled()) {
			finish(request);
			return;
		}

		String url = request.getUrl();
		int colon = url.indexOf(':');
		ProtocolHandler handler = colon > 0 ? Volley.getProtocolHandler(url.substring(0, colon).toLowerCase()) : null;
		T result;
		try {
			if (handler != null) {
				// The handler answers the request itself; if it throws, the error is delivered.
				handler.handleProtocolUrl(request);
				finish(request);
				return;
			}
			result = request.parseNetworkResponse(mNetwork.performRequest(request));
		} catch (Exception e) {
			result = request.parseNetworkError(e);
		}

		final T delivered = result;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				finish(request);
				if (!request.isCanceled()) {
					request.deliverResponse(delivered);
				}
			}
		});
	}
}
