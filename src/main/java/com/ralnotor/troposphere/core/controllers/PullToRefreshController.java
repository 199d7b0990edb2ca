/*
 * Base for controllers whose content is reloaded by a swipe gesture. onRefresh shows the
 * indicator, queues mainUrl again, and then either calls the subclass's refreshResources or, with
 * no connection, runs NoInternetTask to hide the indicator and show a message. While refreshing is
 * set, createRequest makes each request conditional using the ETag and Last-Modified values that
 * resourceDownloaded recorded per URL. completeRefresh keeps the indicator visible for at least
 * minRefreshTime, and handleJump clears refreshing when the base class handles a jump.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

public abstract class PullToRefreshController<T extends View> extends BaseController<T> {

	protected String noInternetText;
	protected int minRefreshTime;
	protected boolean refreshing;
	protected long refreshStartTime;
	protected final HashMap<String, String> urlToEtag = new HashMap<String, String>();
	protected final HashMap<String, String> urlToLastModifiedDate = new HashMap<String, String>();
	protected String mainUrl;
	protected String pathPrefix = "subviews.";

	public PullToRefreshController(NavigationManager manager) {
		super(manager);
	}

	public void completeRefresh(final SwipeRefreshLayout view) {
		final long elapsedTime = System.currentTimeMillis() - refreshStartTime;

		// Keep the refresh indicator visible for at least minRefreshTime
		if (elapsedTime < minRefreshTime) {
			// Example: with minRefreshTime 1000 and 300 ms elapsed, hiding is posted to run 700 ms
			// later on the activity handler; with 1200 ms elapsed it hides at once.
			TroposphereActivity.handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					view.setRefreshing(false);
				}
			}, minRefreshTime - elapsedTime);
		} else {
			view.setRefreshing(false);
		}
	}

	@Override
	protected CacheRequest createRequest(String url, HashMap<String, Object> parameters) {
		CacheRequest request = super.createRequest(url, parameters);

		// Validators and acceptance of a 304 are added only during a refresh, so ordinary loads
		// stay unconditional; every refresh request also carries max-age=30.
		if (refreshing) {
			String etag = urlToEtag.get(url);

			if (etag != null) {
				request.addRequestHeader("If-None-Match", etag);
			}

			String lastModifiedDate = urlToLastModifiedDate.get(url);

			if (lastModifiedDate != null) {
				request.addRequestHeader("If-Modified-Since", lastModifiedDate);
			}

			request.addRequestHeader("Cache-Control", "max-age=30");
			request.setAllow304(true);
		}

		return request;
	}

	public void embededPullToRefreshView(SwipeRefreshLayout layout) {
		String ringColor = Config.opt(getAddress("android_ring_color"), null);

		if (ringColor != null) {
			layout.setColorSchemeColors(Utils.string2color(ringColor));
		}
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		if(super.handleJump(response)) {
			refreshing = false;
			return true;
		}
		
		return false;
	}

	public void onRefresh(SwipeRefreshLayout layout) {
		// Java monitors are reentrant, so the nested synchronized block in the two-argument
		// overload does not block this thread.
		synchronized (this) {
			onRefresh(layout, false);
		}
	}

	public void onRefresh(SwipeRefreshLayout layout, boolean allowOffline) {
		synchronized (this) {
			refreshStartTime = System.currentTimeMillis();

			layout.setRefreshing(true);

			// Both inherited fields are reset before addAsynchronousRequest runs, so the main
			// request is queued after the reset.
			urlToFriendlyNames = null;
			asyncStates = null;
			
			if(mainUrl != null) {
				addAsynchronousRequest(mainUrl, "main", null);
			}

			// With no connection and allowOffline false, refreshing is left unchanged and
			// refreshResources is skipped; NoInternetTask ends the indicator after about five
			// seconds.
			if (!Utils.isInternetAvailable() && !allowOffline) {
				new NoInternetTask().execute(layout);
			} else {
				refreshing = true;
				refreshResources();
			}
		}
	}

	@Override
	protected void onUseCachedView() {
		// Remembers the base URL of a view restored from cache so that onRefresh can request it
		// again as the main request.
		mainUrl = baseUrl;
	}

	public abstract void refreshResources();

	public class NoInternetTask extends AsyncTask<SwipeRefreshLayout, Void, SwipeRefreshLayout> {

		@Override
		protected SwipeRefreshLayout doInBackground(SwipeRefreshLayout... params) {
			try {
				// The background thread only waits so that the indicator stays visible for a
				// while; an interrupt ends the wait early and is ignored.
				Thread.sleep(5000);
			} catch (InterruptedException exception) {
			}

			return params[0];
		}

		@Override
		protected void onPostExecute(SwipeRefreshLayout result) {
			result.setRefreshing(false);
			manager.getLayoutManager().showHudMessage(null, noInternetText);
		}
	}
	
	@Override
	protected void resourceDownloaded(final CacheResponse response) {
		// Headers are recorded under the response URL before the base handling runs, and under the
		// same lock as onRefresh; if getHeader returns null, null is stored and createRequest then
		// adds no header for that URL.
		synchronized (PullToRefreshController.this) {
			urlToEtag.put(response.getURL(), response.getHeader("etag"));
			urlToLastModifiedDate.put(response.getURL(), response.getHeader("last-modified"));
			
			super.resourceDownloaded(response);
		}
	}
}
