/*
 * Robolectric tests of NavigationManager: start launches the activity and keeps its
 * NavigationManager, and the tests drive it through handleUrl and the back button. jump waits
 * until isJumping is false and the page name is in the screen text; back waits only for isJumping,
 * so assertions run against a settled screen. The tests check slide offsets at the first moment of
 * a transition, a priority jump overtaking a queued one, history per channel, the modal dialog,
 * and recently viewed surviving an activity restart. They also check that external URLs and a
 * cached PDF are handed to other activities. tearDown destroys the app and resets StandInServer,
 * so config edits stay within one test.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.views.IndicatorContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Jumps, history, modal pages, recently viewed and external URLs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * WebCacheTest also builds page URLs from this base.
     */
    static final String PAGES = StandInServer.URL + "trsc/4.1/pages/";

    /**
     * The controller is kept so a test can pause, stop and destroy the activity and then call
     * start again.
     */
    private ActivityController<TroposphereActivity> app;
    private TroposphereActivity activity;
    private NavigationManager nav;

    private void start() throws Exception {
        app = App.start();
        activity = app.get();
        nav = App.navigation(activity);
    }

    private void jump(String page) {
        nav.handleUrl(PAGES + page);
        // Both parts must hold: a jump that ends without the page name on screen does not satisfy
        // the wait.
        App.waitUntil(() -> !nav.isJumping() && App.screenText(activity).contains(page));
    }

    private void back() {
        activity.onBackPressed();
        // Only isJumping is awaited, because a back step may finish the activity instead of
        // showing a page.
        App.waitUntil(() -> !nav.isJumping());
    }

    @After
    public void tearDown() {
        App.destroy();
        StandInServer.reset();
    }

    @Test
    public void jumpsSlideInQueueYieldToPriorityAndBackWalksHistory() throws Exception {
        start();
        FrameLayout content = activity.findViewById(R.id.content);
        // There is no wait here, so the incoming view's starting offset can be read before any
        // frame moves it.
        nav.handleUrl(PAGES + "page2.html");
        // config "push" left: the incoming page (loading indicator first) starts one width right
        View incoming = content.getChildAt(content.getChildCount() - 1);
        // Before any frame, the last child is the loading indicator container, not the page
        // itself.
        assertTrue(incoming instanceof IndicatorContainer);
        assertEquals(content.getWidth(), incoming.getTranslationX(), 0);
        // page3 is passed with true. Although channel.html is requested after it, page3 is the
        // page on screen once jumping stops.
        nav.handleUrl(PAGES + "page3.html", true);
        nav.handleUrl(PAGES + "channel.html");
        App.waitUntil(() -> !nav.isJumping());
        assertTrue(App.screenText(activity).contains("page3.html"));
        // A translation back to 0 shows the slide has finished.
        assertEquals(0, content.getChildAt(0).getTranslationX(), 0);

        // No wait follows the back press, so the returning page's starting offset can be checked.
        activity.onBackPressed();
        // config "back" right: the page kept in history comes in from the left
        assertFalse(content.getChildAt(0) instanceof IndicatorContainer);
        assertEquals(-content.getWidth(), content.getChildAt(0).getTranslationX(), 0);
        App.waitUntil(() -> !nav.isJumping());
        assertTrue(App.screenText(activity).contains("page2.html"));
        // Back from page2 reaches home with the activity still running. One more back, with no
        // history left, finishes the activity.
        back();
        assertTrue(App.screenText(activity).contains("home.html"));
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushUpwardsSlidesTheOldPageOutAbove() throws Exception {
        // The push direction is edited before start, so the transition runs vertically.
        StandInServer.editConfig("\"direction\": \"left\"", "\"direction\": \"top\"");
        start();
        FrameLayout content = activity.findViewById(R.id.content);
        View old = content.getChildAt(0);
        nav.handleUrl(PAGES + "page2.html");
        // The incoming page starts one content height below, while the old page has not moved yet.
        assertEquals(content.getHeight(), content.getChildAt(content.getChildCount() - 1).getTranslationY(), 0);
        assertEquals(0, old.getTranslationY(), 0);
        // Only drawn frames move the old page, and it ends with a negative translation, above the
        // content.
        App.drawUntil(activity, () -> old.getTranslationY() < 0);
    }

    @Test
    public void historySkipsIgnoredPagesAndKeepsChannelsApart() throws Exception {
        start();
        jump("page2.html");
        jump("ignored.html");
        // One back after two forward jumps lands on home.html, not page2.html, which is how the
        // ignored page's skipped entry shows.
        back();
        assertTrue(App.screenText(activity).contains("home.html"));
        // channel "other" starts its own stack: back there leaves the app
        jump("channel.html");
        // channel.html is in channel "other", so the single back here finishes the activity
        // instead of returning to home.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modalPageOpensOverThePageAndCloses() throws Exception {
        start();
        // The same Dialog and content view are used for both modal pages below.
        Dialog dialog = nav.getLayoutManager().getModalDialog();
        View modalContent = dialog.findViewById(R.id.modal_content);
        nav.handleUrl(PAGES + "modal.html");
        assertTrue(dialog.isShowing());
        // Alpha below 1 right after handleUrl means the content is still fading in. The wait then
        // needs both the modal's text and full alpha.
        assertTrue(modalContent.getAlpha() < 1);
        App.waitUntil(() -> App.text(modalContent).contains("modal.html") && modalContent.getAlpha() == 1);
        // The page behind the modal is still home.
        assertTrue(App.screenText(activity).contains("home.html"));

        // Back closes this modal without finishing the activity.
        activity.onBackPressed();
        App.waitUntil(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());

        nav.handleUrl(PAGES + "modal-fixed.html");
        App.waitUntil(() -> App.text(modalContent).contains("modal-fixed.html"));
        activity.onBackPressed();
        // modal-fixed.html does not close on back: the dialog is still showing after
        // App.idle(400). Only the cancel_modal action URL closes it.
        App.idle(400);
        assertTrue(dialog.isShowing());
        nav.handleUrl("action://layoutmanager/cancel_modal");
        App.waitUntil(() -> !dialog.isShowing());
        assertTrue(App.screenText(activity).contains("home.html"));
    }

    @Test
    public void modalWithoutDismissAnimationCloses() throws Exception {
        // With the dismiss animation set to none, a back press must still close the dialog.
        StandInServer.editConfig("\"dismiss\": {\"animation\": \"fade_out\"", "\"dismiss\": {\"animation\": \"none\"");
        start();
        Dialog dialog = nav.getLayoutManager().getModalDialog();
        nav.handleUrl(PAGES + "modal.html");
        App.waitUntil(() -> App.text(dialog.findViewById(R.id.modal_content)).contains("modal.html"));
        activity.onBackPressed();
        App.waitUntil(() -> !dialog.isShowing());
    }

    @Test
    public void recentlyViewedIsKeptAcrossRestarts() throws Exception {
        start();
        jump("page2.html");
        jump("page3.html");
        // Entries are newest first, each holding a title and a url.
        assertEquals("[{\"title\":\"Page three\",\"url\":\"" + PAGES + "page3.html\"},"
                + "{\"title\":\"Page two\",\"url\":\"" + PAGES + "page2.html\"}]",
                App.request("action://history/get_recently_viewed").getStringValue());
        // Removal answers 200. After the restart only page3 is listed, so both the list and the
        // removal outlive the activity.
        assertEquals(200, App.request("action://history/remove_recently_viewed?params="
                + Uri.encode("{\"url\":\"" + PAGES + "page2.html\"}")).getStatusCode());
        // The activity goes through its full teardown before a fresh start.
        app.pause().stop().destroy();

        start();
        assertEquals("[{\"title\":\"Page three\",\"url\":\"" + PAGES + "page3.html\"}]",
                App.request("action://history/get_recently_viewed").getStringValue());
    }

    @Test
    public void externalUrlsAndCachedPdfsLeaveTheApp() throws Exception {
        start();
        // An https URL outside the served pages starts an ACTION_VIEW activity with the same URI.
        nav.handleUrl("https://www.example.com/info");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/info"), browser.getData());

        String pdf = StandInServer.URL + "trsc/4.1/docs/leaflet.pdf";
        // The PDF is fetched through WebCache first, so its byte count is known for the size check
        // below.
        byte[] cached = WebCache.getInstance().get(pdf).getData();
        nav.handleUrl(pdf);
        // The PDF activity starts after a delay, so peek is polled before getNextStartedActivity
        // takes the intent.
        App.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri shared = shadowOf(activity).getNextStartedActivity().getData();
        // What is shared is a content URI under the app's file provider, not the server URL.
        assertEquals("content://com.ralnotor.troposphere.fileprovider/documents/file.pdf", shared.toString());
        // the provider (manifest + res/xml/file_paths.xml) serves the copy of the cached file
        try (Cursor file = activity.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // A SIZE equal to the cached byte count shows the shared copy holds the whole cached
            // body.
            assertEquals(cached.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Opening the PDF elsewhere leaves home.html on screen.
        assertTrue(App.screenText(activity).contains("home.html"));
    }
}
