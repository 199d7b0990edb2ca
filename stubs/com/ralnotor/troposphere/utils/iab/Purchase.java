/*
 * Stand-in for a purchase record of Google Play's in-app billing helper (Purchase): what was
 * bought, when, and the order id, token and developer payload of the purchase flow.
 */
package com.ralnotor.troposphere.utils.iab;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final long purchaseTime;
    private final String orderId;
    private final String token;
    private final String developerPayload;

    Purchase(String itemType, String sku, long purchaseTime, String orderId, String token, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.orderId = orderId;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + itemType + " " + sku + " order " + orderId;
    }
}
