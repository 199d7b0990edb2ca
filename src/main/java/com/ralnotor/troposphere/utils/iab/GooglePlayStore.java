/*
 * Adapts an IabHelper to the Store interface for Google Play in-app billing. The constructor
 * starts asynchronous setup. On success it marks the store initialized and queries owned
 * purchases, which mGotInventoryListener turns into PurchaseItem objects for the StoreListener.
 * Once SKUs are known, the listener follows with refreshDetails on a worker thread, which posts
 * product details back through the Handler. Purchases launched by buy come back through
 * onActivityResult, registered for RC_REQUEST, into mPurchaseFinishedListener. These callbacks
 * share mHelper, skus, the listener and the flags, and each returns early once close has set
 * mHelper to null.
 */
package com.ralnotor.troposphere.utils.iab;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Until the setup callback sets initialized, setSkus only records its list and refreshInventory
 * does nothing; a recorded list is picked up when the setup's own inventory query completes.
 */
class GooglePlayStore implements Store, ActivityResultHandler {
    /**
     * Passed to launchPurchaseFlow and used to register this object for activity results, so both
     * sides of the purchase flow share this value.
     */
    private final static int RC_REQUEST = 10285;
    private final static String TAG = "iab_ralnotor";

    /**
     * Created on the constructing thread so refreshDetails can hand results from its worker thread
     * back to that thread; close clears it.
     */
    private@SuppressWarnings("FieldCanBeLocal") Handler mHandler;
    private BaseController      mBaseController;
    private IabHelper           mHelper;
    private List<String>        skus;
    /**
     * Set only by a successful setup and never reset, not even by close.
     */
    private boolean             initialized;
    /**
     * True from buy until the purchase-finished callback runs; close posts appstore.error while it
     * is set.
     */
    private boolean             purchaseStarted = false;
    private StoreListener       storeListener;

    GooglePlayStore(BaseController baseController) {
        String base64EncodedPublicKey = Utils.rand();

        mHandler = new Handler();

        mBaseController = baseController;

        mHelper = new IabHelper(baseController.getActivity(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(Utils.isLoggingEnabled());

        // A failed setup is reported with a "Setup: " prefix and leaves initialized false, so
        // setSkus and refreshInventory stay inert for the life of this object.
        IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = result -> {
            if (!result.isSuccess()) {
                TropoLogger.d(TAG, "Problem setting up in-app billing: %s", result);

                if (storeListener != null) {
                    storeListener.setError(result.getResponse(), "Setup: " + result.getMessage());
                }

                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            initialized = true;
            // This first query passes a null param, so details for SKUs stored earlier by setSkus
            // are fetched by the inventory listener with param null.
            mHelper.queryInventoryAsync(false, null, mGotInventoryListener, null);
        };

        mHelper.startSetup(mSetupFinishedListener);

        // Routes results for RC_REQUEST into onActivityResult so the helper can complete purchase
        // flows.
        mBaseController.getActivity().addActivityResultHandler(RC_REQUEST, this);
    }

    private static void complain(String message) {
        TropoLogger.e(TAG, "Error: %s", message);
    }

    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
    private static boolean verifyDeveloperPayload(Purchase p) {
        // Accepts a purchase only when its payload equals the one buy passes to
        // launchPurchaseFlow.
        return p.getDeveloperPayload().equals("");
    }

    @SuppressWarnings("BooleanParameter")
    private PurchaseItem convertPurchaseToJSON(Purchase purchase, boolean restored) {
        boolean isSubscription = purchase.getItemType().equals("subs");
        // purchase_date holds whole seconds while start_date keeps milliseconds, e.g. a purchase
        // time of 90500 ms gives 90 and 90500; PurchaseItem reads start_date to derive end_date.
        JSONObject json = new JSONObject(
                PurchaseItem.PRODUCT_ID,            purchase.getSku(),
                PurchaseItem.IS_SUBSCRIPTION,       isSubscription,
                "purchase_date",                    (int) (purchase.getPurchaseTime()/1000),
                "transaction_id",                   purchase.getOrderId(),
                "start_date",                       purchase.getPurchaseTime(),
                "restored",                         restored,
                "token",                            purchase.getToken(),
                "is_inapp",                         true,
                "is_autorenew",                     isSubscription,
                "is_nonrenewing",                   ! isSubscription,
                "is_lifetime",                      purchase.getSku().endsWith("lifetime")
        );

        // fall back to a prefix of the purchase token when there is no order id
        if(TextUtils.isEmpty(json.optString("transaction_id")))
            json.put("transaction_id", purchase.getToken().substring(0, 40));

        // PurchaseItem's constructor rewrites is_active with its own rule, which also yields true
        // for subscriptions, so the two agree.
        if (purchase.getItemType().equals("subs")) {
            json.put("is_active", true);
            json.put("is_external", false);
        }

        // Building the PurchaseItem adds end_date and is_active to this same JSON object.
        return new PurchaseItem(json);
    }

    /**
     * Serves both the setup query and later queries from setSkus and refreshInventory; param is
     * whatever the caller passed through.
     */
    private IabHelper.QueryInventoryFinishedListener
            mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory, Object param) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // On failure no purchases are reported and no details are fetched.
            if (result.isFailure()) {
                if (storeListener != null) {
                    storeListener.setError(result.getResponse(), "Inventory" +
                                                                    ": " + result.getMessage());
                }
                complain("Failed to query inventory: " + result);

                return;
            }

            final ArrayList<PurchaseItem>  purchases = new ArrayList<>();

            // Purchases found here are marked restored true; the purchase-finished path marks them
            // false.
            for (Purchase purchase : inventory.getAllPurchases()) {
                PurchaseItem item = convertPurchaseToJSON(purchase, true);
                purchases.add(item);
            }

            if (storeListener != null)
                storeListener.onRefreshPurchases(purchases);

            // Details follow only once setSkus has stored a list, and param carries on to
            // setSkuDetails.
            if (skus != null)
                refreshDetails(param);
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Cleared before any other check so close stops posting appstore.error once the flow
            // has ended, whatever the outcome.
            purchaseStarted = false;
            TropoLogger.d(TAG, "Purchase finished: %s, purchase: %s", result, purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);

                // user cancelled (billing response or helper code)
                if (result.getResponse() == 1 ||
                    result.getResponse() == -1005) {
                    // Cancellation posts these three notifications and does not call the
                    // listener's error methods.
                    NotificationCenter.postNotification("mycme_store.purchase_abandoned");
                    NotificationCenter.postNotification("store.purchase_abandoned");
                    NotificationCenter.postNotification("appstore.error");
                } else if (storeListener != null) {
                    storeListener.setError(result.getResponse(), "Purchase: " + result.getMessage());
                    storeListener.setPurchaseError(result.getMessage());
                }

                return;
            }

            // A purchase that fails the payload check is logged but never reaches onPurchase.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            if (storeListener != null) {
                // A fresh purchase is converted with restored false.
                PurchaseItem item = convertPurchaseToJSON(purchase, false);
                storeListener.onPurchase(item);
            }
        }
    };

    /**
     * Runs a blocking inventory query on a new thread; mHelper is read once so the null check and
     * the query use the same reference.
     */
    private void refreshDetails(final Object param) {
        new Thread() {
            @Override
            public void run() {
                IabHelper setupHelper = mHelper;
                if (skus == null || setupHelper == null) return;

                try {
                    Inventory inventory = setupHelper.queryInventory(true, skus, skus);
                    final JSONArray  details = new JSONArray();

                    //Add product details
                    for (String sku : skus) {
                        // SKUs without returned details are left out, so details can be shorter
                        // than skus.
                        if (inventory.hasDetails(sku)) {
                            SkuDetails skuDetails = inventory.getSkuDetails(sku);
                            details.add(new JSONObject("store_product_id", skuDetails.getSku(),
                                                       "product_id",       skuDetails.getSku(),
                                                       "store_description", skuDetails.getDescription(),
                                                       "price",            skuDetails.getPrice(),
                                                       "store_title",      skuDetails.getTitle(),
                                                       "price_currency_code",
                                                        skuDetails.getPriceCurrencyCode(),
                                                       "introductory_price",
                                                        skuDetails.getIntroductoryPrice(),
                                                       "type", skuDetails.getType()
                                        ));
                        }
                    }

                    // Posting makes setSkuDetails run on the handler's thread rather than this
                    // worker thread.
                    mHandler.post(() -> storeListener.setSkuDetails(details, param));
                }
                catch (Exception e) {
                    // Any exception is reported with code -1 and a "Details: " prefix, and no
                    // details are posted.
                    if (storeListener != null) {
                        storeListener.setError(-1, "Details: " + e.toString());
                    }
                }
            }
        }.start();
    }

    // Store Implementation

    @Override
    public void buy(final String productId, String bestOffer) {
        purchaseStarted = true;
        // The flow starts only when a helper exists and no async operation is running; otherwise
        // no callback follows and purchaseStarted stays set until a purchase-finished callback
        // clears it.
        if (mHelper != null && ! mHelper.mAsyncInProgress) {
            mHelper.launchPurchaseFlow(mBaseController.getActivity(), productId,
                    bestOffer, RC_REQUEST, mPurchaseFinishedListener, "");
        }
    }

    @Override
    public void close() {
        // A purchase still running at close is signalled here, since its finish callback will
        // return early once mHelper is null.
        if (purchaseStarted) {
            NotificationCenter.postNotification("appstore.error");
        }
        mHelper.dispose();
        // Every callback checks mHelper for null to stop after disposal.
        mHelper = null;
        mHandler = null;
    }

    @Override
    public void consume(Object param) {
        // param must be a Purchase; the cast throws for anything else.
        Purchase purchase = (Purchase)  param;
        if (mHelper != null && ! mHelper.mDisposed) {
            // The outcome goes to onConsumeSuccess or to onConsumeFail with the helper's message.
            mHelper.consumeAsync(purchase, (purchase1, result) -> {
                if (storeListener != null) {
                    if(result.isSuccess())
                        storeListener.onConsumeSuccess();
                    else
                        storeListener.onConsumeFail(result.getMessage());
                }
            });
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void refreshInventory() {
        if (mHelper == null) return;

        // The result goes through mGotInventoryListener, the same as the setup query.
        if (initialized) {
            mHelper.queryInventoryAsync(false, mGotInventoryListener);
        }
    }

    @Override
    public boolean setSkus(List<String> skus, Object param) {
        // The list is kept even when false is returned, so the setup callback or a later inventory
        // query can still fetch its details.
        this.skus = skus;
        if (initialized && skus != null) {
            // Returns false instead of queueing when the helper is disposed or busy.
            if (mHelper.mDisposed || mHelper.mAsyncInProgress) {
                return false;
            }

            // param travels through this query into refreshDetails and on to setSkuDetails.
            mHelper.queryInventoryAsync(true, skus, mGotInventoryListener, param);

            return true;
        }

        return false;
    }

    @Override
    public void setStoreListener(StoreListener listener) {
        storeListener = listener;
    }
}
