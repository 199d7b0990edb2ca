package com.ralnotor.troposphere.utils.iab;

import java.util.List;

/**
 * An in-app store: reports owned purchases and sku details to its StoreListener and buys.
 */
public interface Store {
    void buy(String productId, String bestOffer);

    void close();

    void consume(Object param);

    boolean isInitialized();

    void refreshInventory();

    /**
     * Asks for the details of these skus; param comes back with them in setSkuDetails. Returns
     * false when the store cannot ask now.
     */
    boolean setSkus(List<String> skus, Object param);

    void setStoreListener(StoreListener listener);
}
