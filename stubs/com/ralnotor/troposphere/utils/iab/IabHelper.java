/*
 * Stand-in for Google Play's in-app billing helper (IabHelper), with the members GooglePlayStore
 * calls. There is no Play Store here, and it answers unpaid:
 * - setup succeeds;
 * - sku details come from the catalogue stubs/standin/billing.json (Play's sku details JSON, one
 *   object per sku; path relative to the project root) for the skus asked for;
 * - the account owns nothing, and a purchase flow ends as not purchased.
 * Only a sku in `paid` is bought (and then owned). Nothing in the app adds to it: it is a
 * package-level hook that only a test (package com.ralnotor.troposphere.utils.iab, in src/test)
 * fills.
 */
package com.ralnotor.troposphere.utils.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IabHelper {
    static final int OK = 0;
    static final int ERROR = 6;
    static final int ITEM_NOT_OWNED = 8;

    private static final Path CATALOGUE = Paths.get("stubs", "standin", "billing.json");

    /** Skus paid for on this account: empty unless a test adds one. */
    static final Set<String> paid = ConcurrentHashMap.newKeySet();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory, Object param);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    boolean mAsyncInProgress;
    boolean mDisposed;
    private boolean debugLogging;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Purchases made through paid flows of this helper. */
    private final List<Purchase> owned = new CopyOnWriteArrayList<>();

    /**
     * The key verifies the signatures of Play's purchase data; purchases made here carry none.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("IabHelper", message);
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        log("setup");
        handler.post(() -> listener.onIabSetupFinished(new IabResult(OK, "Setup successful.")));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws Exception {
        Inventory inventory = new Inventory();
        for (Purchase purchase : owned) {
            inventory.addPurchase(purchase);
        }
        if (querySkuDetails) {
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(CATALOGUE), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject sku = catalogue.getJSONObject(i);
                String type = sku.getString("type");
                List<String> asked = "subs".equals(type) ? moreSubsSkus : moreItemSkus;
                if (asked != null && asked.contains(sku.getString("productId"))) {
                    inventory.addSkuDetails(new SkuDetails(type, sku.toString()));
                }
            }
        }
        log("inventory: " + owned.size() + " owned");
        return inventory;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener, null);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener, final Object param) {
        mAsyncInProgress = true;
        new Thread(() -> {
            IabResult result = new IabResult(OK, "Inventory refresh successful.");
            Inventory inventory = null;
            try {
                inventory = queryInventory(querySkuDetails, moreSkus, moreSkus);
            } catch (Exception e) {
                result = new IabResult(ERROR, "Error refreshing inventory: " + e);
            }
            IabResult finalResult = result;
            Inventory finalInventory = inventory;
            handler.post(() -> {
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(finalResult, finalInventory, param);
            });
        }).start();
    }

    /**
     * Play would show its payment screen here; this stand-in takes no payment, so the flow ends
     * at once: bought for a sku in `paid`, otherwise not purchased.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        mAsyncInProgress = true;
        Purchase purchase = null;
        IabResult result = new IabResult(ERROR, "Item not purchased");
        if (paid.contains(sku)) {
            purchase = new Purchase(itemType == null ? "inapp" : itemType, sku, System.currentTimeMillis(),
                    "standin." + UUID.randomUUID(), UUID.randomUUID().toString(), developerPayload);
            owned.add(purchase);
            result = new IabResult(OK, "Success");
        }
        log("purchase of " + sku + ": " + result);
        IabResult finalResult = result;
        Purchase finalPurchase = purchase;
        handler.post(() -> {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(finalResult, finalPurchase);
        });
    }

    /**
     * No payment screen is started here, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result = owned.remove(purchase)
                ? new IabResult(OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        handler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void dispose() {
        mDisposed = true;
    }
}
