/*
 * Stand-in for the app's forked Volley (com.android.volley.toolbox.ImageLoader), written from the
 * app's callers: a small replacement, not the library's code. The app only builds one (WebCache),
 * so it holds its queue and bitmap cache and offers nothing more.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;

public class ImageLoader {
	private final RequestQueue mRequestQueue;
	private final ImageCache mCache;

	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		mRequestQueue = queue;
		mCache = imageCache;
	}

	/** Memory cache of decoded bitmaps, keyed by URL. */
	public interface ImageCache {
		Bitmap getBitmap(String url);

		void putBitmap(String url, Bitmap bitmap);
	}
}
