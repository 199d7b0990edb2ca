package com.ralnotor.troposphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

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
}
