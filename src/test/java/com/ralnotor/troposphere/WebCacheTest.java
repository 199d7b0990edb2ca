/*
 * Robolectric tests of WebCache and WebCacheSQLiteHelper. They cover revalidation of a stored copy
 * with If-None-Match, serving from the store while the server is stopped, answers for the app's
 * own URLs, a redirect loop while offline, and transactions in the helper. Each test calls
 * App.start before using WebCache.getInstance, and tearDown destroys the app. StandInServer is
 * reset or stopped only where a test needs that.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper;
import com.ralnotor.troposphere.core.History;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void storedCopyIsRevalidatedAndServedOffline() throws Exception {
        App.start();
        String url = StandInServer.URL + "trsc/4.1/pages/home.html";
        WebCache cache = WebCache.getInstance();
        byte[] page = cache.get(url).getData();

        // After reset, the first recorded request must carry If-None-Match, so the second get sent
        // a conditional request.
        StandInServer.reset();
        CacheResponse revalidated = cache.get(url);
        assertEquals(200, revalidated.getStatusCode());
        // The caller gets status 200 and the stored bytes.
        assertArrayEquals(page, revalidated.getData());
        assertNotNull(StandInServer.requests().get(0).header("If-None-Match"));

        StandInServer.stop();
        try {
            assertArrayEquals(page, cache.get(url).getData());
            CacheResponse missing = cache.get(StandInServer.URL + "trsc/4.1/pages/never-fetched.html");
            // A URL never stored, asked for while the server is stopped, gives status 450.
            assertEquals(450, missing.getStatusCode());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void ownUrlsAreAnsweredAsynchronously() throws Exception {
        TroposphereActivity activity = App.start().get();
        App.jump(activity, NavigationTest.PAGES + "page2.html");
        // Recently viewed is filled after the jump, so the cache is polled until it answers 200.
        App.waitUntil(() -> WebCache.getInstance().get(History.RECENTLY_VIEWED_URL).getStatusCode() == 200);
        assertTrue(App.request(History.RECENTLY_VIEWED_URL).getStringValue().contains("page2.html"));
        // The troposphere host with a debug path returns metadata for a stored page.
        CacheResponse metadata = App.request("http://troposphere/debug/webcache/metadata?url=page2.html");
        assertTrue(metadata.getStringValue().contains("page2.html"));
    }

    @Test
    public void offlineRedirectLoopStopsAtTheHopLimit() throws Exception {
        App.start();
        WebCacheSQLiteHelper helper = WebCache.getInstance().getHelper();
        // These two stored 302 rows redirect to each other, so following them offline would never
        // end.
        helper.save(StandInServer.URL + "a", "Location: " + StandInServer.URL + "b\n", 302, 0);
        helper.save(StandInServer.URL + "b", "Location: " + StandInServer.URL + "a\n", 302, 0);
        // Environment is forced offline, and the key is removed in finally so other tests see the
        // default.
        Environment.env.put("internet_available", false);
        try {
            // The loop ends with status 500 instead of hanging.
            assertEquals(500, WebCache.getInstance().get(StandInServer.URL + "a").getStatusCode());
        } finally {
            Environment.env.remove("internet_available");
        }
    }

    @Test
    public void transactionKeepsEachRowsHeadersAndAStrayFinishLeavesTheCacheWorking() throws Exception {
        App.start();
        WebCacheSQLiteHelper helper = WebCache.getInstance().getHelper();
        helper.startTransaction();
        helper.save(StandInServer.URL + "a", "Etag: \"1\"\n", 200, 0);
        // b is saved with null headers in the same transaction as a; reading it back gives null,
        // not a's headers.
        helper.save(StandInServer.URL + "b", (String) null, 200, 0);
        helper.finishTransaction(true);
        assertNull(helper.getMetadata(StandInServer.URL + "b").headers);

        // This second finish has no transaction open. A thread reading metadata afterwards must
        // end within 5000 ms, so the stray call leaves nothing blocking.
        helper.finishTransaction(true);
        Thread next = new Thread(() -> helper.getMetadata(StandInServer.URL + "a"));
        next.start();
        next.join(5000);
        assertFalse(next.isAlive());
    }
}
