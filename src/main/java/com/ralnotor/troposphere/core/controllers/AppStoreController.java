/*
 * Loads a product configuration from productsUrl, registers its product groups with
 * ProductManager, asks the platform Store for the details of every configured SKU, and merges the
 * two into per-group lists that are rendered through an HTML template. Purchases arrive through
 * the StoreListener callbacks, are saved to SharedPreferences, and are turned into one reported
 * subscription state per product group. The merged data also drives discount offers, shown either
 * as a banner through the AdHandler methods or as a popup page after the first navigation jump.
 * storeResources, skuDetails, discountedProducts and mPurchasedItems are shared across these
 * paths. init must run before the other calls, and setSkuDetails needs storeResources to be loaded
 * already.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.appstore.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.ProductManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.iab.PurchaseItem;
import com.ralnotor.troposphere.utils.iab.Store;
import com.ralnotor.troposphere.utils.iab.StoreFactory;
import com.ralnotor.troposphere.utils.iab.StoreListener;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Store callbacks such as purchases, SKU details and errors are delivered to this controller
 * through StoreListener, and AdHandler lets the navigation manager take discount banners from it
 * in place of ordinary ads.
 */
@TroposphereController(mimeType = "application/x-appstore+json", preferences = "appstore")
public class AppStoreController extends BaseController<FrameLoadingIndicator> implements StoreListener, AdHandler<AdViewWrapper<HtmlView>> {
  /**
   * Preference key that holds a JSON object string mapping each product_id to the epoch second of
   * its first discount impression.
   */
  private static final String FIRST_IMPRESSION_DATES = "appstore_discounts_first_impression_date";
  /**
   * Height in pixels from searchDpx, used as the fixed layout height of each discount banner view.
   */
  private int discountBannerHeight;
  private String discountBannerTemplateUrl;
  private String discountPopupUrl;
  /**
   * Merged detail objects of the discounted products that passed isProductValid in the last
   * setSkuDetails call; banners and popups pick from this list.
   */
  private ArrayList<JSONObject> discountedProducts;
  /**
   * Last store error text passed to the template; it is cleared on app launch and on app exit.
   */
  private String error;
  /**
   * Set by onNewJump; until it is true, showPopupUrl prepares a popup product but does not open
   * the page.
   */
  private boolean firstJumpDone;
  private HtmlView htmlView;
  /**
   * Group names taken from the keys of the configured "products" object; refreshSubscriptions
   * reports every group that has no purchase as inactive.
   */
  private ArrayList<String> productList;
  /**
   * Restored from preferences in init, replaced as a whole by onRefreshPurchases and added to by
   * onPurchase.
   */
  private TreeSet<PurchaseItem> mPurchasedItems;
  /**
   * SKUs of non-subscription purchases made in this session; setSkuDetails drops them so an owned
   * one-off offer is not shown again.
   */
  private TreeSet<String> ownedDiscounts = new TreeSet<String>();
  /**
   * Stays null until the first setSkuDetails after handleResources, which uses the null value to
   * trigger a first render.
   */
  private JSONObject renderingDetails;
  public static final String SUBSCRIPTIONS = "subscriptions";
  /**
   * Maps a group name to a JSON array of merged detail objects; it is rebuilt on each
   * setSkuDetails call.
   */
  private JSONObject skuDetails;
  @ConfigString(path = "products_url")
  private String productsUrl;
  private Store store;
  /**
   * Product configuration whose "products" object maps each group name to an array of product
   * objects, each carrying a product_id.
   */
  private JSONObject storeResources;
  /**
   * Pending detail requests keyed by group name, or by "*" for all groups; each listener is
   * answered once and the map is then emptied.
   */
  private HashMap<String, ArrayList<NavigationManager.ActionRequestListener>> mStoreDetailsListeners;
  /**
   * Set on every launch and cleared once a popup has been posted, so at most one popup is shown
   * per launch.
   */
  private boolean showPopup;
  /**
   * Maps a SKU to the "source" parameter of its purchase action so that the later purchase event
   * can report it.
   */
  private HashMap<String, String> purchaseSources;


  public AppStoreController(NavigationManager manager) {
    super(manager);
  }

  /**
   * Appends the details to the group's array in skuDetails and creates the array on first use.
   */
  private void addDetails(String productType, JSONObject details) {
    JSONArray array = skuDetails.optJSONArray(productType);
    if (array == null) {
      array = new JSONArray();
      skuDetails.put(productType, array);
    }
    array.add(details);
  }

  /**
   * Queues the listener under its group key; notifyStoreProductsListeners answers and clears the
   * whole queue.
   */
  private void addProductDetailsListener(String type, NavigationManager.ActionRequestListener listener) {
    ArrayList<NavigationManager.ActionRequestListener> typeListeners = mStoreDetailsListeners.get(type);
    if (typeListeners == null){
      typeListeners = new ArrayList<NavigationManager.ActionRequestListener>();
      mStoreDetailsListeners.put(type, typeListeners);
    }
    typeListeners.add(listener);
  }

  /**
   * Needs storeResources and mPurchasedItems to be set. After the groups are registered,
   * refreshSubscriptions pushes a state for each group to ProductManager.
   */
  private void addStore() {
    JSONObject productGroups = storeResources.getJSONObject("products");
    productList = new ArrayList<String>(productGroups.keySet());
    ProductManager.getInstance(getActivity()).addStore(this, productList);
    refreshSubscriptions();
  }

  /**
   * The subscription object last reported for each group; init resets it.
   */
  private JSONObject bestSubscriptions;

  /**
   * An active stored subscription is kept unless the new one is both active and auto-renewing. For
   * example, stored active and new active but not auto-renewing keeps the stored one, while a
   * stored inactive entry is always replaced by the new one.
   */
  private JSONObject bestSubscription(String productType, JSONObject newProduct) {
    JSONObject bestProduct = bestSubscriptions.optJSONObject(productType);
    if (bestProduct != null && bestProduct.optBoolean("is_active") && (!newProduct.optBoolean("is_active") || !newProduct.optBoolean("is_autorenew"))) {
      return bestProduct;
    }
    bestSubscriptions.put(productType, newProduct);
    return newProduct;
  }

  /**
   * Runs on a background thread and sends a HEAD request, then compares the response's Date header
   * in milliseconds with end_date. When the server date is not before end_date, the subscription
   * is marked inactive and reported again. Any exception is swallowed, and the subscription keeps
   * its current state.
   */
  private void checkServerDate(final JSONObject subscription, final String productType) {
    new Thread() {
      @Override
      public void run() {
        try {
          URL url = new URL(Config.opt(getAddress("server_date_url"), "https://google.com"));
          HttpURLConnection conn = WebCache.openConnection(url);
          conn.setRequestMethod("HEAD");
          // Responses other than 200 leave the subscription untouched. HttpURLConnection.getDate
          // returns 0 when there is no Date header, and 0 always counts as active here.
          if (conn.getResponseCode() == 200) {
            long endDate = subscription.getLong("end_date");
            boolean active = conn.getDate() < endDate;
            if (!active) {
              TropoLogger.e(TAG, "Disabled subscription %s because serwer date was %d", subscription, conn.getDate());
              subscription.put("is_active", false);
              ProductManager.getInstance(getActivity()).updateSubscription(AppStoreController.this, productType, subscription);
            }
          }
        } catch (Exception e) {
        }
      }
    }.start();
  }

  /**
   * The stored seconds are scaled to milliseconds and the elapsed time is floored to whole days,
   * so an impression 36 hours ago gives 1. When no date is stored, optInt yields 0 and the result
   * is -1.
   */
  private int daysFromFirstImpression(String productId) {
    SharedPreferences prefs = prefs();
    JSONObject firstImpressionDates = new JSONObject(prefs.getString(FIRST_IMPRESSION_DATES, "{}"));
    long firstImpressionDate = firstImpressionDates.optInt(productId) * 1000L;
    if (firstImpressionDate > 0) {
      long deltaInMilis = System.currentTimeMillis() - firstImpressionDate;
      int daysFromFirstImpression = (int) Math.floor(deltaInMilis / (float) DateUtils.DAY_IN_MILLIS);
      return daysFromFirstImpression;
    }
    return -1;
  }

  /**
   * Keeps the products whose first-impression age in days falls between
   * popup_start_impression_days and popup_end_impression_days. A product never seen counts as day
   * 0. For example, with start 2 and end 5, a product first seen 3 days ago is kept and one seen 6
   * days ago is dropped.
   */
  private ArrayList<JSONObject> filterPopupDiscounts(ArrayList<JSONObject> products) {
    if (products.isEmpty()) {
      return products;
    }
    SharedPreferences prefs = prefs();
    JSONObject firstImpressionDates = new JSONObject(prefs.getString(FIRST_IMPRESSION_DATES, "{}"));

    ArrayList<JSONObject> popupDiscounts = new ArrayList<JSONObject>(products.size());
    for (JSONObject productObj : products) {
      String productId = productObj.getString("product_id");
      long firstImpressionDate = firstImpressionDates.optInt(productId) * 1000L;

      // Integer division truncates, which matches flooring for the non-negative ages expected
      // here.
      int daysFromFirstImpression = firstImpressionDate == 0 ? 0 : (int) ((System.currentTimeMillis() - firstImpressionDate) / DateUtils.DAY_IN_MILLIS);

      int popupStartImpressionDays = productObj.optInt("popup_start_impression_days", -1);
      // A missing start gives -1, which never exceeds an age, so it excludes nothing.
      if (popupStartImpressionDays > daysFromFirstImpression) {
        continue;
      }

      int popupEndImpressionDays = productObj.optInt("popup_end_impression_days", -1);
      // An end of 0 or below means there is no upper limit.
      if (popupEndImpressionDays > 0 && popupEndImpressionDays < daysFromFirstImpression) {
        continue;
      }

      popupDiscounts.add(productObj);
    }

    return popupDiscounts;
  }

  /**
   * Only the environment entry "products.subscription" is considered. The remaining time is
   * truncated to whole days and 1 is added, so 36 hours left gives 2 and exactly 48 hours gives 3.
   * The result is null when that subscription is not an active auto subscription or has already
   * ended.
   */
  private Long getAutoSubscriptionDays() {
    JSONObject subscriptionDetails = getEnvSubscriptionForProduct("subscription");
    if (subscriptionDetails != null && subscriptionDetails.optBoolean("is_auto_subscription") && subscriptionDetails.optBoolean("is_active")) {
      long now = System.currentTimeMillis();
      long endDate = subscriptionDetails.optLong("end_date", 0);
      if (endDate > 0 && endDate > now) {
        long deltaInMilis = endDate - now;
        long daysToEnd = deltaInMilis / DateUtils.DAY_IN_MILLIS + 1;
        return Long.valueOf(daysToEnd);
      }
    }
    return null;
  }

  /**
   * Returns the remaining days rounded up and clamped at 0, so 36 hours left gives 2 and an end
   * date already passed gives 0. A null or inactive subscription, or one with no end_date, also
   * gives 0.
   */
  private int getDaysToEndOfSubscription(JSONObject subscription) {
    boolean isSubscriptionActive = subscription != null && subscription.optBoolean("is_active");
    if (!isSubscriptionActive) {
      return 0;
    }

    long endDate = subscription.optLong("end_date", -1);
    if (endDate > 0) {
      long deltaInMilis = endDate - System.currentTimeMillis();
      int daysToEnd = (int) Math.ceil(deltaInMilis / (float) DateUtils.DAY_IN_MILLIS);
      return Math.max(0, daysToEnd);
    }

    return 0;
  }

  /**
   * The result may be null when the environment has no entry for that group.
   */
  private JSONObject getEnvSubscriptionForProduct(String productId) {
    String envPath = Utils.format("%s.%s", "products", productId);
    JSONObject data = Environment.env.searchJSONObject(envPath);

    return data;
  }

  /**
   * Scans every group for the SKU and returns the first group that lists it, following the key
   * iteration order. The result is null for a null SKU or for a SKU that is not configured.
   */
  private String getProductForId(String sku) {
    if (sku == null) {
      return null;
    }
    JSONObject productGroups = storeResources.getJSONObject("products");
    for (String groupName : productGroups.keySet()) {
      for (JSONObject o : productGroups.getJSONArray(groupName).toJSONList()) {
        String product_id = o.getString("product_id");
        if (sku.equals(product_id)) {
          return groupName;
        }
      }
    }
    return null;
  }

  /**
   * Expects skuDetails to have been built by setSkuDetails. Products that are not shown, such as
   * replacing products, are not found here.
   */
  private JSONObject getSkuDetails(String sku) {
    for (String type : skuDetails.keySet()) {
      JSONArray array = skuDetails.optJSONArray(type);
      if (array == null || array.isEmpty()) {
        continue;
      }
      for (JSONObject d : array.toJSONList()) {
        if (sku.equals(d.getString("product_id"))) {
          return d;
        }
      }
    }
    return null;
  }

  /**
   * Subscriptions are always accepted. A one-off item is accepted only when its SKU ends in
   * "lifetime" or "days" and the item reports itself active.
   */
  private boolean isItemValid(PurchaseItem item) {
    if (item.isSubscription) {
      return true;
    }
    return (item.sku.endsWith("lifetime") || item.sku.endsWith("days")) && item.isActive();
  }

  /**
   * Returns false when the product_id is not configured.
   */
  private boolean isTrialSubscription(String productId) {
    JSONObject productGroups = storeResources.getJSONObject("products");
    for (String groupName : productGroups.keySet()) {
      for (JSONObject o : productGroups.getJSONArray(groupName).toJSONList()) {
        String product_id = o.getString("product_id");
        if (productId.equals(product_id)) {
          return o.optBoolean("is_trial_enabled");
        }
      }
    }

    return false;
  }

  /**
   * A "*" listener receives the whole skuDetails object. A group listener receives that group's
   * array, or "[]" when the group has no details.
   */
  private void notifyStoreProductsListeners(){
    for (String type : mStoreDetailsListeners.keySet()) {
      CacheResponse response = CacheResponse.jsonResponse("store_details", type.equals("*")? skuDetails.getBytes():
        skuDetails.optJSONArray(type) == null ? "[]".getBytes() :
          skuDetails.optJSONArray(type).getBytes());
      for (NavigationManager.ActionRequestListener listener : mStoreDetailsListeners.get(type)) {
        Utils.notifyAsyncListener(listener, response);
      }
    }
    mStoreDetailsListeners.clear();
  }

  /**
   * The persistent view counter is later reported with purchase events as discount_banner_views.
   */
  private void onDiscountBannerShow(JSONObject product) {
    SharedPreferences preferences = prefs();
    int newViewsCount = preferences.getInt("discount_banner_views", 0) + 1;
    preferences.edit().putInt("discount_banner_views", newViewsCount).apply();

    sendNotification("appstore.discount_banner.view", product);
  }

  /**
   * The persistent view counter is later reported with purchase events as discount_popup_views.
   */
  private void onDiscountPopupShow(JSONObject product) {
    SharedPreferences preferences = prefs();
    int newViewCount = preferences.getInt("discount_popup_views", 0) + 1;
    preferences.edit().putInt("discount_popup_views", newViewCount).apply();

    sendNotification("appstore.discount_popup.view", product);
  }

  /**
   * Reads store_title from the merged details. auto_subscription_days may be null when there is no
   * active auto subscription.
   */
  private void postAppstorePurchaseBegin(String sku){
    JSONObject skuDetails = getSkuDetails(sku);
    NotificationCenter.postNotification("appstore.purchase_begin",
      "product_title", skuDetails.getString("store_title"),
      "product_id", sku,
      "auto_subscription_days",   getAutoSubscriptionDays());
  }

  /**
   * Every configured group starts on the clear list. Each group with a purchased item is updated
   * and removed from it, and the groups left over are reported inactive. For example, with groups
   * a and b and a purchase only in a, b receives is_active false.
   */
  private void refreshSubscriptions() {
    ArrayList<String> substitutedSkusToClear = new ArrayList<String>(productList);
    for (PurchaseItem item : mPurchasedItems) {
      String groupName = getProductForId(item.sku);
      if (groupName == null) {
        continue;
      }
      updateSubscription(item, groupName);
      substitutedSkusToClear.remove(groupName);
    }
    ProductManager productManager = ProductManager.getInstance(getActivity());
    for (String sku : substitutedSkusToClear) {
      productManager.updateSubscription(this, sku, Utils.json("is_active", false));
    }
  }

  /**
   * Does nothing until both the store and the configuration exist. The TreeSet removes duplicate
   * SKUs across groups. The filter is passed to the store unchanged and comes back as the filter
   * argument of setSkuDetails.
   */
  private void requestStoreProducts(String baseUrl, JSONArray productsToShowInApp) {
    if (store == null || storeResources == null) {
      return;
    }
    discountBannerHeight = storeResources.searchDpx("discount_banner_height");
    discountBannerTemplateUrl = Utils.realUrl(storeResources.searchString("discount_banner_template_url"), baseUrl);
    this.discountPopupUrl = Utils.realUrl(storeResources.searchString("discount_popup_url"), baseUrl);

    JSONObject products = storeResources.getJSONObject("products");
    TreeSet<String> skus = new TreeSet<String>();
    for (String groupName : products.keySet()) {
      if (productsToShowInApp != null && !productsToShowInApp.contains(groupName)) {
        continue;
      }
      JSONArray groupOfProducts = products.getJSONArray(groupName);
      for (JSONObject o : groupOfProducts.toJSONList()) {
        String sku = o.getString("product_id");
        skus.add(sku);
      }
    }
    ArrayList<String> skuList = new ArrayList<String>(skus);
    store.setSkus(skuList, productsToShowInApp);
    if (mPurchasedItems.size() > 0) {
      refreshSubscriptions();
    }
  }

  /**
   * A failed request shows a configuration error only when no configuration has ever been loaded,
   * so a stale copy can keep the store working.
   */
  private void requestStoreResources() {
    CacheRequest request = new CacheRequest(productsUrl, new WebCache.AsyncRequestAdapter() {

      @Override
      public void requestFailed(CacheResponse response) {
        TropoLogger.e(TAG, "Request for product list failed: %d (%s)", response.getStatusCode(), response.getStringValue());
        if (storeResources == null) {
          showConfigError(response);
        }
      }

      @Override
      public void requestFinished(CacheResponse response) {
        onStoreResourcesDownloaded(response);
      }
    });
    WebCache.getInstance().get(request);
  }

  /**
   * The stored value is a JSON array of purchase objects, written by saveSubscriptions; a missing
   * value gives an empty set.
   */
  private void restoreSavedSubscriptions() {
    SharedPreferences preferences = prefs();
    JSONArray data = new JSONArray(preferences.getString(SUBSCRIPTIONS, "[]"));
    mPurchasedItems = new TreeSet<PurchaseItem>();
    for (JSONObject o : data.toJSONList()) {
      mPurchasedItems.add(new PurchaseItem(o));
    }
  }

  /**
   * The date is written only when the product has none yet, so the earliest impression is kept
   * across calls.
   */
  private void saveFirstImpressionDate(JSONObject product) {
    if (product == null) {
      return;
    }

    String productId = product.getString("product_id");
    SharedPreferences prefs = prefs();
    JSONObject firstImpressionDates = new JSONObject(prefs.getString(FIRST_IMPRESSION_DATES, "{}"));
    if (firstImpressionDates.get(productId) == null) {
      firstImpressionDates.put(productId, System.currentTimeMillis() / 1000);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(FIRST_IMPRESSION_DATES, firstImpressionDates.toString());
      editor.apply();
    }
  }

  /**
   * Saves every purchased item's product JSON, which restoreSavedSubscriptions reads back. SKUs of
   * trial-enabled products are marked in persist.trial_utilized with dots turned into dashes,
   * since dots separate the segments of the environment paths used here.
   */
  private void saveSubscriptions() {
    JSONArray data = new JSONArray();

    JSONObject trialUtilizedProducts = Environment.env.searchJSONObject("persist.trial_utilized");
    if (trialUtilizedProducts == null) {
      trialUtilizedProducts = new JSONObject();
    }
    for (PurchaseItem item : mPurchasedItems) {
      data.add(item.product);
      // save item.sku as trial consumed.
      if (isTrialSubscription(item.sku)) {
        trialUtilizedProducts.put(item.sku.replace('.', '-'), true);
      }
    }

    // The environment is written only when at least one trial SKU has been recorded.
    if (!trialUtilizedProducts.isEmpty()) {
      Environment.env.persist(Utils.json("trial_utilized", trialUtilizedProducts));
    }

    prefs().edit().putString(SUBSCRIPTIONS, data.toString()).apply();
  }

  /**
   * Each payload carries the shown product, all discounted product IDs joined by commas, its
   * campaign, the days left on its group's subscription, and today's date as MM/dd/yyyy.
   */
  private void sendNotification(String notificationName, JSONObject product) {
    ArrayList<String> discountProductIds = new ArrayList<String>(discountedProducts.size());
    for (JSONObject prod : discountedProducts) {
      discountProductIds.add(prod.getString("product_id"));
    }

    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

    String productId = product.getString("product_id");
    String productType = getProductForId(productId);

    JSONObject subscriptionDetails = getEnvSubscriptionForProduct(productType);

    JSONObject notificationData = new JSONObject(
        "product_id", product.getString("product_id"),
        "discount_products_ids", Utils.join(discountProductIds, ","),
        "campaign", product.optString("campaign", null),
        "days_until_subscription_ends", getDaysToEndOfSubscription(subscriptionDetails),
        "date", format.format(new Date(System.currentTimeMillis()))
    );

    NotificationCenter.postNotification(notificationName, notificationData);
  }

  /**
   * The message has the form "url [status] body", with an empty body when the response has no
   * data.
   */
  private void showConfigError(CacheResponse response) {
    String message = Utils.format("%s [%d] %s", response.getURL(), response.getStatusCode(),
        response.getData() == null ? "" : new String(response.getData()));
    Config.showConfigError(new Exception(message));
  }

  /**
   * Requires a pending popup and a configured popup URL. The chosen product is recorded and placed
   * in the environment right away. The page is posted only after the first jump; until then
   * showPopup stays true so that onNewJump can retry.
   */
  private void showPopupUrl() {
    if (!showPopup || discountPopupUrl == null) {
      return;
    }

    final JSONObject product = getRandomDiscountedProduct(true);

    if (product != null) {
      saveFirstImpressionDate(product);
      Environment.env.put("appstore_discount_product", product);
      if (firstJumpDone) {
        post(new AppStoreShowPopupUrlRunnable(this));

        showPopup = false;
        onDiscountPopupShow(product);
      }
    }
  }

  /**
   * Called from the posted popup runnable so that navigation happens when that runnable runs.
   */
  void openDiscountPopup() {
    manager.handleUrl(discountPopupUrl);
  }

  /**
   * For one-off "days" items, the local end date is checked against the server's clock in the
   * background after the state is reported.
   */
  private void updateSubscription(PurchaseItem item, String productType) {
    NotificationCenter.postNotification("subscription.had_active", "product", productType);
    JSONObject bestSub = bestSubscription(productType, item.product);
    logf("best subscription for product %s was %s (%s given)", productType, bestSub, item.product);
    ProductManager.getInstance(getActivity()).updateSubscription(AppStoreController.this, productType, bestSub);
    if (!item.isSubscription && item.sku.endsWith("days")) {
      checkServerDate(item.product, productType);
    }
  }

  /**
   * Locks on this, which is the same monitor setSkuDetails holds, so the view is not torn down
   * while details are being merged.
   */
  @Override
  public void cancelDownloadingResources() {
    synchronized (this) {
      super.cancelDownloadingResources();

      if (view != null) {
        destroyView(view);
        view = null;
        htmlView = null;
        mResources = null;
      }

    }
  }

  /**
   * Called on each app launch; onAppExit closes the previous store.
   */
  protected Store createStore() {
    return StoreFactory.createStore(this, null);
  }

  @Override
  protected void createView() {
    view = inflate(R.layout.app_store);
    htmlView = (HtmlView) view.findViewById(R.id.html);
  }

  @Override
  public void destroyAdView(View ad) {
    AdHandler.super.destroyAdView(ad);
  }

  /**
   * Returns null when there is no discount or banner template. Otherwise it returns a hidden,
   * fixed-height HtmlView at once, and the template fills it when the download finishes. The
   * banner view is counted when the request is made, not when it loads.
   */
  @Override
  public AdViewWrapper<HtmlView> getAdView(JSONObject properties, AdLoadListener listener, int attempt) {
    if (discountedProducts == null || discountedProducts.isEmpty() || discountBannerTemplateUrl == null) {
      return null;
    }

    final JSONObject discountedProduct = getRandomDiscountedProduct(false);
    if (discountedProduct == null) {
      return null;
    }

    final HtmlView view = new HtmlView(this);
    view.setVisibility(View.GONE);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, discountBannerHeight);
    view.setLayoutParams(params);

    CacheRequest request = new CacheRequest(discountBannerTemplateUrl, new WebCache.AsyncRequestAdapter() {
      @Override
      public void requestFinished(CacheResponse response) {
        String template = response.getStringValue();
        // A missing template leaves the view hidden and the load listener is not told.
        if (template == null) {
          view.setVisibility(View.GONE);
          return;
        }
        saveFirstImpressionDate(discountedProduct);
        String content = renderTemplate(template, new JSONObject("appstore_discount_product", discountedProduct));
        view.loadDataWithBaseUrl(discountBannerTemplateUrl, content);
        view.setVisibility(View.VISIBLE);
        listener.onAdLoadSuccess(view);
      }
    });
    request.setTag(TAG);
    WebCache.getInstance().get(request);
    onDiscountBannerShow(discountedProduct);

    return new AdViewWrapper<HtmlView>(view);
  }

	@Override
	public AdViewSize getBigAdSize() {
		return null;
	}

	/**
	 * Picks uniformly at random. With popupOnly set, the choice is limited to products inside
	 * their popup day window, and the result is null when none qualify.
	 */
	protected JSONObject getRandomDiscountedProduct(boolean popupOnly) {
    ArrayList<JSONObject> discounted = discountedProducts;
    if (popupOnly) {
      discounted = filterPopupDiscounts(discounted);
    }
    if (discounted.isEmpty()) {
      return null;
    }
    Random random = new Random();
  	int index = random.nextInt(discounted.size());
  	return discounted.get(index);
  }

  /**
   * Action names outside the three handled cases are ignored.
   */
  @Override
  public void handleAction(String action, final JSONObject parameters, Object initData, final NavigationManager.ActionRequestListener listener) {
    logf("Store action: %s with params %s", action, parameters);
    switch (action) {
      // The configuration is fetched again with max-age=0 so that a product just disabled cannot
      // be bought. The listener gets OK as soon as the store purchase starts, not when it
      // completes.
      case "do_in_app_purchase": {
        final String sku = parameters.getString("product_id");
        purchaseSources.put(sku, parameters.optString("source", null));
        CacheRequest request = new CacheRequest(productsUrl, new WebCache.AsyncRequestAdapter() {
          @Override
          public void requestFailed(CacheResponse response) {
            Utils.notifyAsyncListener(listener, response);
          }

          @Override
          public void requestFinished(CacheResponse response) {
            if (store == null) {
              Utils.notifyAsyncListener(listener, CacheResponse.BAD_REQUEST);
              return;
            }
            storeResources = response.getJSONResources();
            boolean productExists = false;
            JSONObject productGroups = storeResources.getJSONObject("products");
            for (String groupName : productGroups.keySet()) {
              JSONArray products = productGroups.getJSONArray(groupName);
              for (JSONObject productObj : products.toJSONList()) {
                String product_id = productObj.getString("product_id");
                if (sku.equals(product_id)) {
                  // break leaves only the inner loop, so if a later group lists the same
                  // product_id, that later entry decides the result.
                  productExists = !productObj.optBoolean("is_disabled", false);
                  break;
                }
              }
            }
            if (!productExists) {
              Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
            } else {
              postAppstorePurchaseBegin(sku);
              JSONObject skuDetails = getSkuDetails(sku);
              // The type is null when no merged details exist for the SKU.
              store.buy(sku, skuDetails == null ? null : skuDetails.getString("type"));
              Utils.notifyAsyncListener(listener, CacheResponse.OK);
            }
          }
        });
        request.addRequestHeader("Cache-Control", "max-age=0");
        request.execute();
        break;
      }
      case "get_store_details_for_product": {
        final String product = parameters.getString("product");
        post(new AppStoreRequestStoreDetailsRunnable(this, product, listener));
        break;
      }
      case "get_store_details_for_all_products": {
        post(new AppStoreRequestAllStoreDetailsRunnable(this, listener));
        break;
      }
    }
  }

  /**
   * The listener is answered after the downloaded configuration leads to a new setSkuDetails call.
   */
  void requestStoreDetails(String product, NavigationManager.ActionRequestListener listener) {
    addProductDetailsListener(product, listener);
    requestStoreResources();
  }

  void requestAllStoreDetails(NavigationManager.ActionRequestListener listener) {
    addProductDetailsListener("*", listener);
    requestStoreResources();
  }

  /**
   * Clearing renderingDetails makes the next setSkuDetails render the page once. The template is
   * downloaded under the key "html" and the configuration under "products".
   */
  @Override
  protected void handleResources() {
    this.renderingDetails = null;

    addAsynchronousRequest(Utils.realUrl(mResources.optString("template_url"), baseUrl), "html");
    addAsynchronousRequest(productsUrl, "products");
    downloadAdditionalResources();
  }

  /**
   * Saved purchases are restored first because addStore refreshes subscriptions from them. The
   * cached configuration is read with max-stale, so an old copy still registers the store before
   * any network request.
   */
  @Override
  protected void init() {
    restoreSavedSubscriptions();
    bestSubscriptions = new JSONObject();
    purchaseSources = new HashMap<String, String>(1);
    discountedProducts = new ArrayList<JSONObject>();
    mStoreDetailsListeners = new HashMap<String, ArrayList<NavigationManager.ActionRequestListener>>(1);

    boolean usesAds = Config.opt(getAddress("handle_banner_ads"), false);
    if (usesAds) {
      manager.setAdHandler(this);
    }

    CacheResponse resources = WebCache.getInstance().get(productsUrl, Utils.json("Cache-Control", "max-stale"));
    if (resources.getStatusCode() == 200) {
    storeResources = resources.getJSONResources();
      addStore();
    }
  }

  /**
   * Timestamps are compared in epoch seconds, and a missing available_from of -1 never blocks.
   * With discount_start_days 7 and discount_end_days 2, a product is valid when 2 to 7 days remain
   * until renewal, so 5 passes while 10 and 1 fail. discount_days limits validity to that many
   * days after the first impression.
   */
  protected boolean isProductValid(JSONObject product, int daysToAutoRenewal) {
    long now = System.currentTimeMillis() / 1000;

    int availableFromDate = product.optInt("available_from", -1);
    int availableToDate = product.optInt("available_to", -1);
    if (now < availableFromDate || (availableToDate > 0 && availableToDate < now)) {
      return false;
    }

    int discountStartDays = product.optInt("discount_start_days", -1);
    if (discountStartDays > 0 && daysToAutoRenewal > discountStartDays) {
      return false;
    }

    int discountEndDays = product.optInt("discount_end_days", -1);
    if (discountEndDays > 0 && daysToAutoRenewal < discountEndDays) {
      return false;
    }

    int discountDays = product.optInt("discount_days");
    if (discountDays > 0) {
      int daysFromFirstImpression = daysFromFirstImpression(product.getString("product_id"));
      if (daysFromFirstImpression > discountDays) {
        return false;
      }
    }

    JSONObject availabilityCriteria = product.optJSONObject("availability_criteria");
    if (availabilityCriteria != null && !Environment.env.criteriaMet(availabilityCriteria)) {
      return false;
    }

    return true;
  }

  @NotificationMethod(messages = { "app.exit", "app.exit_to_background" })
  public void onAppExit() {
    error = null;
    if (store != null) {
      store.close();
    }
    store = null;
  }

  /**
   * A fresh launch downloads the configuration again; a return from the background only retries
   * the popup with the data already held.
   */
  @NotificationMethod(messages = { "app.launch", "app.launch_from_background" })
  public void onAppLaunch(NotificationCenter.AppMessage notification) {
    error = null;
    store = createStore();
    showPopup = true;
    if (notification.name.equals("app.launch")) {
      requestStoreResources();
    } else {
      showPopupUrl();
    }
  }

  @Override
  public void onConsumeFail(String sku) {
    TropoLogger.e(TAG, "Unable to consume product %s", sku);
  }

  @Override
  public void onConsumeSuccess() {
    logf("Product consumed");
  }

  @Override
  protected void onNewJump(CacheResponse response) {
    firstJumpDone = true;
    if (showPopup) {
      showPopupUrl();
    }
  }

  /**
   * Invalid items are dropped before they are saved. The event is extend when the group's
   * environment entry had an active subscription and still is active, renew when it had one that
   * is no longer active, and start otherwise.
   */
  @Override
  public void onPurchase(PurchaseItem item) {
    TropoLogger.d(TAG, "new purchase: %s", item);
    if (!isItemValid(item)) {
      return;
    }
    if (!item.isSubscription) {
      ownedDiscounts.add(item.sku);
    }
    mPurchasedItems.add(item);
    saveSubscriptions();
    String groupName = getProductForId(item.sku);
    if (groupName == null) {
      TropoLogger.e(TAG, "unable to find product for subscription %s in %s", item.product, storeResources);
      return;
    }
    NotificationCenter.postNotification("subscription.had_active", "product", groupName);
    String eventName = null;

    JSONObject detailsValue = getEnvSubscriptionForProduct(groupName);
    if (detailsValue == null) {
        detailsValue = new JSONObject();
    }

    String price = null;
    String productTitle = null;
    Object daysFromFirsttImpression = null;
    boolean isDiscount = false;
    // The local variable shadows the field of the same name once the field is known to be set.
    if (skuDetails != null) {
      JSONObject skuDetails = getSkuDetails(item.sku);
      if (skuDetails != null) {
        productTitle = skuDetails.optString("store_title");
        price = skuDetails.optString("price");
        daysFromFirsttImpression = skuDetails.get("days_since_first_discount_impression");
        isDiscount = skuDetails.optBoolean("is_discount");
      }
    }

    if (detailsValue.optBoolean("had_active")) {
      if (detailsValue.optBoolean("is_active")) {
        eventName = "subscription.extend";
      } else {
        eventName = "subscription.renew";
      }
    } else {
      eventName = "subscription.start";
    }

    Long days = getAutoSubscriptionDays();
    int discountPopupViews = prefs().getInt("discount_popup_views", 0);
    int discountBannerViews = prefs().getInt("discount_banner_views", 0);
    NotificationCenter.postNotification(eventName,
        "price", price,
        "product_title", productTitle,
        "product_id", item.sku,
        "is_discount", isDiscount,
        "days_since_first_discount_impression", daysFromFirsttImpression,
        "discount_popup_views", discountPopupViews,
        "discount_banner_views", discountBannerViews,
        "source", this.purchaseSources.get(item.sku),
        "discount_offer_views", discountPopupViews + discountBannerViews,
        "abandoned_purchase_count", prefs().getInt("abandoned_purchase_count", 0),
        "auto_subscription_days", days);

    updateSubscription(item, groupName);
  }

  @NotificationMethod(messages = { "store.purchase_abandoned" })
  public void onPurchaseAbandoned() {
    logf("Purchase abandoned");
    SharedPreferences preferences = prefs();
    int newAbandonedCount = prefs().getInt("abandoned_purchase_count", 0) + 1;
    preferences.edit().putInt("abandoned_purchase_count", newAbandonedCount).apply();
  }

  /**
   * Until the configuration is loaded, the purchases are only held in memory; addStore later
   * refreshes the subscriptions from them.
   */
  @Override
  public void onRefreshPurchases(ArrayList<PurchaseItem> data) {
    mPurchasedItems = new TreeSet<PurchaseItem>(data);
    if (storeResources == null) {
      return;
    }
    saveSubscriptions();
    refreshSubscriptions();
  }

  /**
   * Needs both the view and the downloaded template. The last background update time is stored in
   * seconds and is formatted only when it is positive.
   */
  @NotificationMethod(messages = { "appstore.reload", "subscription.changed" })
  public void onReload() {
    if (htmlView == null) {
      return;
    }
    Controller.AsyncState state = getAsyncState("html");
    if (state == null || state.value == null) {
      return;
    }
    String template = (String) state.value;
    final int lastUpdate = Environment.env.search("persist.background_update.last_update_date", -1);
    String lastUpdated = lastUpdate<=0? null:new SimpleDateFormat("MMM dd yyyy hh:mm:ss", Locale.ENGLISH).format(new Date(lastUpdate*1000L));
    String content = renderTemplate(template,
        Utils.mapFromArray(
            "products", skuDetails,
            "error", error,
            "content_last_updated", lastUpdated));
    htmlView.loadDataWithBaseUrl(baseLocation, content);
  }

  /**
   * A response that does not parse as JSON has its cache entry deleted so the next request fetches
   * it again. The store is registered only on the first successful configuration.
   */
  protected void onStoreResourcesDownloaded(CacheResponse response) {
    logf("list of products retrieved");
    boolean firstRequest = storeResources == null;
    this.storeResources = response.getJSONResources();
    if (this.storeResources == null) {
      WebCache.getInstance().delete(response.getURL());
      showConfigError(response);
      return;
    }
    if (firstRequest) {
      addStore();
    }

    requestStoreProducts(productsUrl, null);
  }

  @Override
  public void refreshAd(AdViewWrapper<HtmlView> adView, JSONObject properties, AdLoadListener listener) {
  	AdHandler.super.refreshAd(adView, properties, listener);
  }

  /**
   * The page's own "products" array limits which groups are requested. The page is rendered again
   * here only if details already arrived before the template.
   */
  @Override
  protected void resourcesDownloaded() {
    super.resourcesDownloaded();

    this.storeResources = (JSONObject) getAsyncState("products").value();
    JSONArray productsToShowInApp = mResources.getJSONArray("products");
    requestStoreProducts(productsUrl, productsToShowInApp);

    if (renderingDetails != null) {
      onReload();
    }
  }

  /**
   * The error is stored for the template and the page is rendered again with it.
   */
  @Override
  public void setError(int errorCode, String error) {
    this.error = error;
    TropoLogger.e(TAG, "Store error(%d): %s", errorCode, error);
    NotificationCenter.postNotification("appstore.error",
        "code", errorCode,
        "description", error);
    onReload();
  }

  @Override
  public void setPurchaseError(String message) {
    TropoLogger.e(TAG, "Purchase error: %s", message);
  }

  /**
   * Works in three passes over the allowed groups. The first merges the configuration into the
   * store data, the second collects valid discounts and redirects replaced SKUs, and the third
   * fills skuDetails with valid products that do not replace another.
   */
  @Override
  synchronized public void setSkuDetails(JSONArray data, Object filter) {
    skuDetails = new JSONObject();
    discountedProducts.clear();
    HashMap<String, JSONObject> products = new HashMap<String, JSONObject>(data.size());
    for (JSONObject o : data.toJSONList()) {
      String sku = o.getString("product_id");
      // Owned one-off discounts never enter the map, so they are neither merged, listed nor used
      // as replacements.
      if (ownedDiscounts.contains(sku)) {
        continue;
      }
      products.put(sku, o);
    }
    // This is the array given to store.setSkus; null means that every group is allowed.
    JSONArray productsToShowInApp = (JSONArray) filter;
    JSONObject productGroups = storeResources.getJSONObject("products");

    // Merge the configured product data into the store details and mark discounts
    for (String groupName : productGroups.keySet()) {
      if (productsToShowInApp != null && !productsToShowInApp.contains(groupName)) {
        continue;
      }
      JSONArray group = productGroups.getJSONArray(groupName);
      for (JSONObject product : group.toJSONList()) {
        String sku = product.getString("product_id");
        JSONObject productResult = products.get(sku);
        if (productResult == null) {
          continue;
        }
        // Configured fields overwrite store fields that have the same key.
        productResult.putAll(product);
        if (product.optBoolean("is_discount", false)) {
          String campaign = product.optString("campaign", "NOT SET");
          productResult.put("campaign", campaign);
          productResult.put("is_discount", true);
          int daysFromFirstImpression = daysFromFirstImpression(sku);
          if (daysFromFirstImpression >= 0) {
            productResult.put("days_since_first_discount_impression", daysFromFirstImpression);
          } else {
            productResult.put("days_since_first_discount_impression", "Not Applicable");
          }
        } else {
          productResult.put("is_discount", false);
          productResult.put("days_since_first_discount_impression", "Not Applicable");
        }
      }
    }

    for (String groupName : productGroups.keySet()) {
      if (productsToShowInApp != null && !productsToShowInApp.contains(groupName)) {
        continue;
      }
      String path = Utils.format("%s.%s", "products", groupName);
      JSONObject subscriptionData = Environment.env.searchJSONObject(path);
      boolean hadActive = subscriptionData != null && subscriptionData.optBoolean("is_active");
      long valueStartDate = hadActive ? subscriptionData.optLong("end_date", -1) : -1;
      JSONArray group = productGroups.getJSONArray(groupName);
      for (JSONObject product : group.toJSONList()) {
        JSONObject productResult = products.get(product.getString("product_id"));
        if (productResult == null) {
          continue;
        }
        int daysToEndOfSubscription = 0;
        // valueStartDate holds end_date, so only active subscriptions with an end date shift the
        // discount window; all others use 0 days.
        if (valueStartDate > 0 && hadActive) {
          daysToEndOfSubscription = getDaysToEndOfSubscription(subscriptionData);
        }
        if (!isProductValid(product, daysToEndOfSubscription)) {
          continue;
        }
        if (product.optBoolean("is_discount")) {
          discountedProducts.add(productResult);
        }
        String substitutedSku = product.optString("replaces_product", null);
        if (substitutedSku == null) {
          continue;
        }
        // the replacing product's details take the place of the replaced product
        productResult.put("replaces_product", substitutedSku);
        // For example, if X is valid and has replaces_product Y, then the lookup for Y in the
        // third pass finds X's details, and they are listed under Y's group. An invalid X leaves
        // Y's own details in place.
        products.put(substitutedSku, productResult);
      }
    }

    for (String groupName : productGroups.keySet()) {
      if (productsToShowInApp != null && !productsToShowInApp.contains(groupName)) {
        continue;
      }
      JSONArray group = productGroups.getJSONArray(groupName);
      String path = Utils.format("%s.%s", "products", groupName);
      // The same day count as the second pass, since getDaysToEndOfSubscription also returns 0 for
      // inactive entries or entries without an end date.
      int daysToEndOfSubscription = getDaysToEndOfSubscription(Environment.env.searchJSONObject(path));
      for (JSONObject product : group.toJSONList()) {
        String sku = product.getString("product_id");
        JSONObject productResult = products.get(sku);
        if (productResult == null) {
          continue;
        }
        if (!isProductValid(product, daysToEndOfSubscription)) {
          continue;
        }
        if (product.optString("replaces_product", null) != null) {
          /* products that replace other products are not displayed */
          continue;
        }
        addDetails(groupName, productResult);
      }
    }

    // The popup is retried now that discountedProducts has been rebuilt.
    showPopupUrl();
    // Only the first details after handleResources trigger a render here; later updates wait for
    // onReload notifications.
    if (renderingDetails == null) {
      renderingDetails = skuDetails;
      onReload();
    }

    // Pending detail listeners are answered from a posted runnable after the merge has completed.
    post(new AppStoreAnswerListenersRunnable(this));
  }

  /**
   * Entry point for the posted runnable, which calls it with this controller.
   */
  static void answerStoreDetailsListeners(AppStoreController controller) {
    controller.notifyStoreProductsListeners();
  }

	@Override
	public void startLoad(AdViewWrapper<HtmlView> adView) {
		AdHandler.super.startLoad(adView);
  }
}
