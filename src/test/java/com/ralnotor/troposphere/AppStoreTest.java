package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnotor.troposphere.utils.Environment;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    /**
     * Base URL of the store's files on StandInServer; tests append index.json or products.json to
     * it.
     */
    public static final String STORE = StandInServer.URL + "trsc/4.1/store/";
    static final String LIFETIME = "com.ralnotor.troposphere.premium.lifetime";

    /** The HTML a web view was last given, or "". */
    public static String html(WebView view) {
        // Robolectric's shadow records the last loadDataWithBaseURL call. With no view, or no such
        // call yet, the result is "", so contains checks inside waitUntil keep polling instead of
        // throwing.
        ShadowWebView.LoadDataWithBaseURL data = view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    public static String storePage(TroposphereActivity activity) {
        // The store page is the WebView with the appstore module's html id; a null from
        // findViewById, while the store is not shown yet, falls through html to "".
        return html(activity.findViewById(com.ralnotor.troposphere.appstore.R.id.html));
    }

    public static String purchase(String sku) {
        // Builds the URL a buy link carries: the JSON {"product_id":"<sku>"} is URL-encoded into
        // params. The sku is pasted in unescaped, so a quote in it would break the JSON.
        return "action://appstore/do_in_app_purchase?params=" + Uri.encode("{\"product_id\":\"" + sku + "\"}");
    }

    @After
    public void tearDown() {
        App.destroy();
        StandInServer.reset();
    }

    @Test
    public void storePageShowsTemplateWithProductsAndSkuDetails() throws Exception {
        TroposphereActivity activity = App.start().get();
        App.jump(activity, STORE + "index.json");
        // Polls until the day-pass price appears in the rendered template; the other two prices
        // are then expected in the same page.
        App.waitUntil(() -> storePage(activity).contains("7-day pass: $1.99"));
        assertTrue(storePage(activity).contains("Premium (monthly): $4.99"));
        assertTrue(storePage(activity).contains("Premium (lifetime): $49.99"));
    }

    @Test
    public void unpaidPurchaseEndsNotPurchased() throws Exception {
        TroposphereActivity activity = App.start().get();
        App.jump(activity, STORE + "index.json");
        App.waitUntil(() -> storePage(activity).contains("Premium (lifetime)"));
        // A 200 means the action accepted a known SKU; the result shows up on the page later, so
        // the test waits for it.
        assertEquals(200, App.request(purchase(LIFETIME)).getStatusCode());
        App.waitUntil(() -> storePage(activity).contains("Purchase: Item not purchased"));
        // An unpaid purchase leaves premium inactive and the saved subscription list as the empty
        // JSON array "[]".
        assertEquals(false, Environment.env.search("products.premium.is_active"));
        assertEquals("[]", activity.getSharedPreferences("appstore", Context.MODE_PRIVATE).getString("subscriptions", null));
        // A SKU that is not in the product list is answered with 404.
        assertEquals(404, App.request(purchase("com.ralnotor.troposphere.unknown")).getStatusCode());
    }

    @Test
    public void storeDetailsActionsAnswerWithTheStoresDetails() throws Exception {
        App.start();
        // Details for one product come back as a JSON array of store entries; entry 0 of premium
        // is the $4.99 one.
        JSONArray premium = new JSONArray(App.request("action://appstore/get_store_details_for_product?params="
                + Uri.encode("{\"product\":\"premium\"}")).getStringValue());
        assertEquals("$4.99", premium.getJSONObject(0).getString("price"));
        // The all-products form answers an object keyed by product name, each key holding such an
        // array.
        JSONObject all = new JSONObject(App.request("action://appstore/get_store_details_for_all_products").getStringValue());
        assertEquals("7-day pass", all.getJSONArray("daypass").getJSONObject(0).getString("store_title"));
    }

    @Test
    public void savedPurchasesTheStoreDoesNotReportGoInactive() throws Exception {
        // One day in milliseconds: the lifetime purchase started 1 day ago and the 7-day pass 8
        // days ago, so the pass has run out by date alone.
        long day = 24 * 3600 * 1000L;
        // Saved before App.start so that startup reads them; commit writes synchronously, so the
        // entry is in place before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("appstore", Context.MODE_PRIVATE).edit().putString("subscriptions",
                new JSONArray().put(new JSONObject("product_id", LIFETIME, "start_date", System.currentTimeMillis() - day))
                        .put(new JSONObject("product_id", "com.ralnotor.troposphere.pass.7.days", "start_date", System.currentTimeMillis() - 8 * day))
                        .toString()).commit();
        TroposphereActivity activity = App.start().get();
        // StandInServer's store reports neither purchase, so both are dropped and the list becomes
        // "[]". Premium still counts as had_active, but the expired day pass does not.
        App.waitUntil(() -> "[]".equals(activity.getSharedPreferences("appstore", Context.MODE_PRIVATE).getString("subscriptions", null)));
        assertEquals(false, Environment.env.search("products.premium.is_active"));
        assertEquals(true, Environment.env.search("products.premium.had_active"));
        assertEquals(false, Environment.env.search("products.daypass.is_active"));
        assertEquals(false, Environment.env.search("products.daypass.had_active"));
    }

    @Test
    public void discountOfferShowsAsPopupOnceALaunchAndAsBanner() throws Exception {
        TroposphereActivity activity = App.start().get();
        // Replaces products.json after start with a list holding a discount offer; the next
        // all-products request fetches it.
        StandInServer.serve("/trsc/4.1/store/products.json", 200, null,
                Files.readAllBytes(Paths.get("stubs/standin/www/trsc/4.1/store/offer-products.json")));
        App.request("action://appstore/get_store_details_for_all_products"); // the list now holds an offer
        App.waitUntil(() -> storePage(activity).contains("Offer: Premium (lifetime, offer) for $29.99"));

        // Robolectric's main looper runs paused, so the clock is moved 500 ms by hand for the ad
        // slot's delayed request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the ad slot asks after 500 ms
        ViewGroup slot = activity.findViewById(R.id.dockable_top);
        // The top dock holds a container whose first child is the banner WebView.
        App.waitUntil(() -> html((WebView) ((ViewGroup) slot.getChildAt(0)).getChildAt(0)).contains("Premium (lifetime, offer): $29.99"));
        // The offer popup has been counted once in this launch.
        assertEquals(1, activity.getSharedPreferences("appstore", Context.MODE_PRIVATE).getInt("discount_popup_views", 0));
    }
}
