package com.ralnotor.troposphere.utils.iab;

import java.util.ArrayList;

import org.jsonmap.JSONArray;

/**
 * Told by a Store what the user owns, bought or consumed, the sku details and the errors.
 */
public interface StoreListener {
    void onConsumeFail(String sku);

    void onConsumeSuccess();

    void onPurchase(PurchaseItem item);

    void onRefreshPurchases(ArrayList<PurchaseItem> data);

    void setError(int errorCode, String error);

    void setPurchaseError(String message);

    void setSkuDetails(JSONArray data, Object filter);
}
