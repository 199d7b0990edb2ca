/*
 * Parses a product-details JSON string into the fields that GooglePlayStore's refreshDetails
 * reads. Only malformed JSON throws; absent keys are read with optString and do not.
 */
package com.ralnotor.troposphere.utils.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mDescription;
    String mIntroductoryPrice;
    String mItemType;
    String mJson;
    String mPrice;
    String mPriceCurrencyCode;
    String mSku;
    String mTitle;
    String mType;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // The one-argument form records the item type as "inapp".
        this("inapp", jsonSkuDetails);
    }

    /**
     * mItemType comes from the caller, while mType is read from the JSON's "type" key; the two are
     * stored independently.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        // The raw string is kept so toString can show it unchanged.
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mIntroductoryPrice = o.optString("introductoryPrice");
    }

    public String getDescription() {
        return mDescription;
    }

    String getIntroductoryPrice() {
        return mIntroductoryPrice;
    }

    String getPrice() {
        return mPrice;
    }

    String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
