package com.ralnotor.troposphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {

    @Test
    public void storedCopyIsRevalidatedAndServedOffline() throws Exception {
        App.start();
        String url = StandInServer.URL + "trsc/4.1/pages/home.html";
        WebCache cache = WebCache.getInstance();
        byte[] page = cache.get(url).getData();

        StandInServer.reset();
        CacheResponse revalidated = cache.get(url);
        assertEquals(200, revalidated.getStatusCode());
        assertArrayEquals(page, revalidated.getData());
        assertNotNull(StandInServer.requests().get(0).header("If-None-Match"));

        StandInServer.stop();
        try {
            assertArrayEquals(page, cache.get(url).getData());
            CacheResponse missing = cache.get(StandInServer.URL + "trsc/4.1/pages/never-fetched.html");
            assertEquals(450, missing.getStatusCode());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void ownUrlsAreAnsweredAsynchronously() throws Exception {
        TroposphereActivity activity = App.start().get();
        App.jump(activity, NavigationTest.PAGES + "page2.html");
        App.waitUntil(() -> WebCache.getInstance().get(History.RECENTLY_VIEWED_URL).getStatusCode() == 200);
        assertTrue(App.request(History.RECENTLY_VIEWED_URL).getStringValue().contains("page2.html"));
        CacheResponse metadata = App.request("http://troposphere/debug/webcache/metadata?url=page2.html");
        assertTrue(metadata.getStringValue().contains("page2.html"));
    }
}
