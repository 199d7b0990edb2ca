/*
 * Stand-in for the inventory of Google Play's in-app billing helper (Inventory): the purchases the
 * account owns and the sku details that were asked for.
 */
package com.ralnotor.troposphere.utils.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory {
    private final HashMap<String, SkuDetails> details = new HashMap<>();
    private final ArrayList<Purchase> purchases = new ArrayList<>();

    void addSkuDetails(SkuDetails skuDetails) {
        details.put(skuDetails.getSku(), skuDetails);
    }

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }
}
