/*
 * Wraps the JSON built for a purchase: it takes sku and the subscription flag from the JSON and
 * writes end_date and is_active back into the same object. Equality, ordering and hashing all use
 * sku alone.
 */
package com.ralnotor.troposphere.utils.iab;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

public class PurchaseItem implements Comparable<PurchaseItem> {
    public static final String PRODUCT_ID      = "product_id";
    public static final String IS_SUBSCRIPTION = "is_subscription";

    public String       sku;
    public Purchase     purchase;
    public JSONObject   product;
    public boolean      isSubscription;

    public PurchaseItem(JSONObject jsonObject) {
        sku = jsonObject.getString(PRODUCT_ID);
        product = jsonObject;
        isSubscription = jsonObject.optBoolean(IS_SUBSCRIPTION);

        // end_date must be stored before isActive runs, because isActive reads it back from
        // product.
        jsonObject.put("end_date", getEndDate());
        jsonObject.put("is_active", isActive());
    }

    private Long getEndDate() {
        // Subscriptions and lifetime SKUs get no end date and so stay active.
        if(isSubscription || sku.endsWith("lifetime"))
            return null;

        long startDate = product.getLong("start_date");
        // duration is encoded in the sku as ".<n>.days"
        Matcher m = Pattern.compile(".*?\\.(\\d+)\\.days").matcher(sku);
        // matches() requires the whole sku to end in ".<n>.days". For example, "pro.30.days" with
        // start_date 1000 gives 1000 + 30 × 86400000 = 2592001000.
        if(m.matches()) {
            return startDate + Integer.parseInt(m.group(1)) * 24*3600000l;
        }
        return null;
    }

    @Override
    public int compareTo(PurchaseItem o) {
        //noinspection NullableProblems
        return sku.compareTo(o.sku);
    }

    @Override
    public boolean equals(Object other) {
        // Items with the same sku are equal, so a set keeps only one of them.
        if(other instanceof PurchaseItem)
            return sku.equals(((PurchaseItem) other).sku);
        return false;
    }

    @Override
    public int hashCode() {
        return sku.hashCode();
    }

    public boolean isActive() {
        if(isSubscription)
            return true;

        long endDate = product.optLong("end_date", -1);

        // Active unless a non-negative end_date has already passed; a missing end_date counts as
        // active.
        return !(endDate >= 0 && endDate <= System.currentTimeMillis());

    }

    @Override
    public String toString() {
        return String.format("PurchaseItem: %s -> %s", sku, product);
    }
}
