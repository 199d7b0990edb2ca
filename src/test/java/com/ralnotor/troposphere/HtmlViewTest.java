/*
 * Robolectric tests of HtmlView. Pages reach the view through loadDataWithBaseURL, and the test
 * acts for the browser engine by calling the view's WebViewClient and WebChromeClient, its Tropo
 * bridge methods and onNewPicture. Results are read back in several forms: the last URL loaded
 * into the view (javascript: callbacks), the NotificationCenter messages collected in posted,
 * Environment values and the screen text. openStore opens the store and returns its view; tearDown
 * destroys the app and removes this test as an observer.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pages in HtmlView, an ordinary page and the store page. The test plays the WebView's part: it taps links
 * through the view's WebViewClient, calls the page's `Tropo` object and reports the page drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HtmlViewTest.LoadedWebView.class)
public class HtmlViewTest {
    /**
     * The file tree StandInServer serves for this content version; expected bodies are read
     * straight from it.
     */
    static final String WWW = "stubs/standin/www/trsc/4.1/";

    /** What Robolectric's WebView leaves out: a page it was given has loaded to 100%. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Always 100, so checks on load progress pass for any page given to a view.
            return 100;
        }
    }

    private TroposphereActivity activity;
    /**
     * Filled by posted, which NotificationCenter calls by name for the messages a test observes.
     */
    private final List<NotificationCenter.AppMessage> posted = new ArrayList<>();

    public void posted(NotificationCenter.AppMessage message) {
        posted.add(message);
    }

    @After
    public void tearDown() {
        App.destroy();
        NotificationCenter.removeObserver(this);
    }

    private HtmlView openStore() throws Exception {
        activity = App.start().get();
        App.jump(activity, AppStoreTest.STORE + "index.json");
        App.waitUntil(() -> AppStoreTest.storePage(activity).contains("Premium (lifetime)"));
        return activity.findViewById(com.ralnotor.troposphere.appstore.R.id.html);
    }

    /** Taps the page's link with this text: the WebView hands its URL to the WebViewClient. */
    private static void click(HtmlView view, String text) {
        // Finds href="..." directly followed by >text< in the page's HTML; the text is quoted so
        // that $, ( and . in prices match literally.
        Matcher link = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "<").matcher(AppStoreTest.html(view));
        assertTrue(text, link.find());
        // The href is resolved against the page's base URL, and true means the view handled the
        // URL itself rather than letting the WebView load it. App.idle(0) then runs what that
        // posted to the main looper.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Utils.realUrl(link.group(1), view.getBaseUrl())));
        App.idle(0);
    }

    private static String lastUrl(HtmlView view) {
        // String.valueOf turns a null into "null", so comparisons don't throw before anything has
        // loaded.
        return String.valueOf(shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void ordinaryPagesShowInAnHtmlViewAndTheirLinksJump() throws Exception {
        activity = App.start().get();
        HtmlView home = App.page(activity);
        // The home page's HTML is the server file, byte for byte.
        assertEquals(new String(Files.readAllBytes(Paths.get(WWW + "pages/home.html"))), AppStoreTest.html(home));
        ActionBarTest.waitForPage(activity, "home.html", "Home");
        click(home, "Guide");
        ActionBarTest.waitForPage(activity, "guide.html", "Guide");
        activity.onBackPressed();
        ActionBarTest.waitForPage(activity, "home.html", "Home");
        // Back returns to the same HtmlView instance, not a new one.
        assertSame(home, App.page(activity));
    }

    @Test
    public void linksGoThroughProcessUrl() throws Exception {
        HtmlView view = openStore();
        NotificationCenter.addObserver(this, "app.share", "posted");
        NotificationCenter.addObserver(this, "store.rated", "posted");

        click(view, "Remind me");
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2024, picker.getDatePicker().getYear());
        // DatePicker months start at 0, so month 4 is May, and the callback below gets 2024-05-07.
        picker.updateDate(2024, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
        String setDate = "javascript:setDate('2024-05-07', 'reminder')";
        assertNotEquals(setDate, lastUrl(view)); // queued: the page is not drawn yet
        // Reporting a drawn picture flushes the queued script into the view.
        view.onNewPicture(view, null);
        assertEquals(setDate, lastUrl(view));

        click(view, "Share");
        click(view, "Rate");
        click(view, "Hide tips");
        // posted holds app.share and then store.rated, in click order; the share carries the
        // page's URL and title.
        assertEquals("http://127.0.0.1/trsc/4.1/store/index.json", posted.get(0).extra.getString("url"));
        assertEquals("Premium store", posted.get(0).extra.getString("title"));
        assertEquals(5, posted.get(1).extra.getInt("stars"));
        // Hide tips sets persist.store_tips to false.
        assertEquals(false, Environment.env.search("persist.store_tips"));

        click(view, "Premium (lifetime): $49.99");
        App.waitUntil(() -> AppStoreTest.storePage(activity).contains("Purchase: Item not purchased"));
        click(view, "About");
        App.waitUntil(() -> App.screenText(activity).contains("trsc/4.1/pages/about.html"));
    }

    @Test
    public void tropoBridgeAnswersThroughThePagesCallbacks() throws Exception {
        HtmlView view = openStore();
        // Marks the page as drawn first, so bridge callbacks load at once instead of being queued.
        view.onNewPicture(view, null);

        // Arguments: title, message, negative and positive button text, then the callback name;
        // the positive button calls restored(true).
        view.messageBox("Store", "Restore purchases?", "No", "Yes", "restored");
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore purchases?", shadowOf(box).getMessage());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertEquals("javascript:restored(true)", lastUrl(view));

        view.registerAppMessage("store.opened", "onMessage", false);
        // Posted from another thread: the view's callback still has to reach the WebView through
        // the main looper, which idle runs.
        Thread poster = new Thread(() -> NotificationCenter.postNotification("store.opened", "from", "menu"));
        poster.start();
        poster.join();
        App.idle(0);
        // The callback gets the message name and its extras as a JSON object.
        assertEquals("javascript:onMessage('store.opened', {\"from\":\"menu\"})", lastUrl(view));

        view.tropoRequest(AppStoreTest.STORE + "products.json", "loaded");
        App.waitUntil(() -> lastUrl(view).startsWith("javascript:loaded(200, {"));
        // Takes the last single-quoted argument before the closing ");" as the Base64 body.
        String body = lastUrl(view).replaceAll("(?s).*, '(.*)'\\);$", "$1");
        assertArrayEquals(Files.readAllBytes(Paths.get(WWW + "store/products.json")), Base64.decode(body, Base64.NO_WRAP));

        // A relative URL resolves against the store's base URL to pages/about.html.
        view.handleUrl("../pages/about.html");
        App.waitUntil(() -> App.screenText(activity).contains("trsc/4.1/pages/about.html"));
    }

    @Test
    public void subresourcesAndAssetFontsComeFromTheCache() throws Exception {
        HtmlView view = openStore();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // store.css resolved against the store's base URL.
        String css = Utils.realUrl("store.css", view.getBaseUrl());
        assertArrayEquals(Files.readAllBytes(Paths.get(WWW + "store/store.css")),
                client.shouldInterceptRequest(view, css).getData().readAllBytes());
        // Asset URLs are served from the app's assets folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/fonts/DejaVuSansMono.ttf")),
                client.shouldInterceptRequest(view, "file:///android_asset/fonts/DejaVuSansMono.ttf").getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(view, "https://fonts.example/other.css")); // left to the WebView
    }

    @Test
    public void fullScreenVideoCoversTheAppUntilHidden() throws Exception {
        HtmlView view = openStore();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Plays the full-screen view a WebView hands over for video; the VideoView inside has
        // focus, and the view starts it.
        FrameLayout fullScreen = new FrameLayout(activity);
        VideoView video = new VideoView(activity);
        fullScreen.addView(video);
        video.requestFocus();
        boolean[] hidden = {false};

        // The custom view goes into the activity's content root; back removes it and calls the
        // given callback.
        chrome.onShowCustomView(fullScreen, () -> hidden[0] = true);
        assertSame(activity.findViewById(android.R.id.content), fullScreen.getParent());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        activity.onBackPressed();
        assertNull(fullScreen.getParent());
        assertTrue(hidden[0]);

        // Second round: onHideCustomView removes it as well, and the store page is still shown
        // afterwards.
        chrome.onShowCustomView(fullScreen, () -> { });
        chrome.onHideCustomView();
        assertNull(fullScreen.getParent());
        assertTrue(AppStoreTest.storePage(activity).contains("Premium (lifetime)"));
    }
}
