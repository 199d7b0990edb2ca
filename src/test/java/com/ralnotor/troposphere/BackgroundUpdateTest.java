/*
 * Robolectric tests of the background content update. A Recorder is registered both as the
 * NavigationManager's update handler and as a NotificationCenter observer. It logs each handler
 * call and each app message into one list, and the tests compare that list, the cache's database
 * version and the page titles shown. Each test sets the "content" version to 0 so that an update
 * to version 1 is due, posts background_update.begin to wake the update thread, then polls until
 * the expected entries arrive. Overrides on StandInServer drive the error and blocked paths, and
 * tearDown unregisters the Recorder and resets the server.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.History;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.bson.BSONParser;
import com.ralnotor.troposphere.views.BackgroundUpdateView;
import com.ralnotor.troposphere.views.BackgroundUpdateViewLinkListener;

import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/**
 * The update thread starts checking 10 s after the first start in the JVM; background_update.begin
 * wakes it when it already waits for its next check.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {

    /**
     * Records entries in call order: start with the database name, each record's URL, end with its
     * success flag, and each observed message name. accept is what end returns; setting it to
     * false makes the handler refuse the update.
     */
    public static class Recorder implements BackgroundUpdateHandler {
        /**
         * Copy-on-write because the update thread appends while the test thread polls and compares
         * the list.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        boolean accept = true;

        public void start(JSONObject version) {
            seen.add("start " + version.get("db_name"));
        }

        public void handleRecord(BSONParser.BSON record) {
            seen.add(record.url);
        }

        public boolean end(boolean success) {
            seen.add("end " + success);
            return accept;
        }

        public void on(NotificationCenter.AppMessage message) {
            seen.add(message.name);
        }
    }

    private final Recorder recorder = new Recorder();

    /**
     * Registers the recorder after the app has started; only the given message names are observed,
     * each delivered to the method named "on".
     */
    private NavigationManager startAndUpdate(String... messages) throws Exception {
        NavigationManager manager = App.navigation(App.start().get());
        manager.addBackgroundUpdateHandler(recorder);
        for (String message : messages) {
            NotificationCenter.addObserver(recorder, message, "on");
        }
        return manager;
    }

    private static String lastViewedTitle() {
        // Reads the recently viewed list from the cache, whose first entry is the page viewed
        // last. It returns null while that list is not cached, so waitUntil keeps polling.
        CacheResponse viewed = WebCache.getInstance().get(History.RECENTLY_VIEWED_URL);
        return viewed.getStatusCode() != 200 ? null
                : Utils.json2list(viewed.getStringValue()).getJSONObject(0).getString("title");
    }

    @After
    public void tearDown() {
        App.destroy();
        NotificationCenter.removeObserver(recorder);
        StandInServer.reset();
    }

    @Test
    public void updateChangesTheCachedPageTheNextJumpShows() throws Exception {
        String news = StandInServer.URL + "trsc/4.1/pages/news.html";
        NavigationManager manager = startAndUpdate("background_update.success");
        // The content as installed before any update (an earlier test's check may have run).
        WebCache.getInstance().setVersion("content", 0);
        // Removes any cached copy of news.html so the first jump shows the page before the update.
        WebCache.getInstance().delete(news);
        manager.handleUrl(news);
        App.waitUntil(() -> "News".equals(lastViewedTitle()));

        NotificationCenter.postNotification("background_update.begin");
        App.waitUntil(() -> recorder.seen.contains("background_update.success"));
        // The changeset holds two records, news.html and retired.html, which arrive between start
        // and end; the success message comes after end.
        assertEquals(List.of("start content", news, StandInServer.URL + "trsc/4.1/pages/retired.html", "end true",
                "background_update.success"), recorder.seen);
        // The accepted update moves the content database to version 1.
        assertEquals(1, WebCache.getInstance().getVersionOfDatabase("content"));

        // Jumping away and back makes news.html show again, now from the updated cache with its
        // new title.
        manager.handleUrl(StandInServer.URL + "trsc/4.1/pages/home.html");
        manager.handleUrl(news);
        App.waitUntil(() -> "News, updated".equals(lastViewedTitle()));
    }

    @Test
    public void failedUpdateIsReportedAsAnError() throws Exception {
        // a changeset cut short: its first record claims 100 bytes
        StandInServer.serve("/trsc/4.1/updates/content-1.bson", 200, null, new byte[]{100, 0, 0, 0});
        // Success is observed too, so a wrong success message would show up in the list and fail
        // the comparison.
        startAndUpdate("background_update.success", "background_update.error");
        WebCache.getInstance().setVersion("content", 0);
        NotificationCenter.postNotification("background_update.begin");
        // Three entries: start, end false with no record handled, then the error message.
        App.waitUntil(() -> recorder.seen.size() == 3);
        assertEquals(List.of("start content", "end false", "background_update.error"), recorder.seen);
    }

    @Test
    public void updateAHandlerRefusesIsRolledBackAndReportedAsAnError() throws Exception {
        // The handler refuses at end, so the changeset is rolled back.
        recorder.accept = false;
        startAndUpdate("background_update.success", "background_update.error");
        WebCache.getInstance().setVersion("content", 0);
        NotificationCenter.postNotification("background_update.begin");
        // Five entries: start, the two records, end, and then the error message at index 4.
        App.waitUntil(() -> recorder.seen.size() == 5);
        assertEquals("background_update.error", recorder.seen.get(4));
        // After the rollback the version stays at 0.
        assertEquals(0, WebCache.getInstance().getVersionOfDatabase("content"));
    }

    @Test
    public void blockedUpdateIsReportedAndJumpsToThePostFailPage() throws Exception {
        // Serves an update list for the premium database; without a premium subscription, this
        // update is blocked.
        StandInServer.serve("/trsc/4.1/updates/gated.json", 200, null,
                "{\"name\": \"premium\", \"current_version\": 1, \"changesets\": {\"0\": {\"url\": \"premium-1.bson\", \"version\": 1}}}".getBytes());
        NavigationView drawer = App.start().get().findViewById(R.id.navigation_view);

        NotificationCenter.postNotification("background_update.begin");
        // The block message appears as a header view in the navigation drawer.
        App.waitUntil(() -> drawer.getHeaderCount() == 1);
        // The app also jumps to the update_blocked page, which shows as a request on
        // StandInServer.
        App.waitUntil(() -> StandInServer.requests().stream()
                .anyMatch(r -> r.path().equals("/trsc/4.1/pages/update_blocked.html")));
        BackgroundUpdateView message = (BackgroundUpdateView) drawer.getHeaderView(0);
        assertEquals("Update blocked. This content needs the premium subscription.", message.getText().toString());
        // Robolectric's text layout gives no tap offset: the link's URL is handed on as a tap would.
        URLSpan link = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0];
        new BackgroundUpdateViewLinkListener(message).linkClicked(link.getURL());
        // The message's link leads to the store, whose index.json is then fetched.
        App.waitUntil(() -> StandInServer.requests().stream()
                .anyMatch(r -> r.path().equals("/trsc/4.1/store/index.json")));
    }
}
