package com.ralnotor.troposphere.utils;

import android.content.Context;

import com.ralnotor.troposphere.utils.iab.StoreListener;

import java.util.List;

import org.jsonmap.JSONObject;

/**
 * Keeps the entitlement of each product group in the Environment at "products.&lt;group&gt;": the
 * subscription record its store reports, plus "had_active", true once the group has been active
 * (kept with the persistent data, so it outlives the purchase and the launch). A change of a
 * group's "is_active" is posted as "subscription.changed".
 */
public class ProductManager {
    private static ProductManager instance;

    public static synchronized ProductManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProductManager();
        }
        return instance;
    }

    /**
     * The store's groups are inactive until the store reports them.
     */
    public synchronized void addStore(StoreListener store, List<String> groups) {
        for (String group : groups) {
            if (Environment.env.searchJSONObject(Utils.format("%s.%s", Environment.PARAM_PRODUCTS, group)) == null) {
                updateSubscription(store, group, Utils.json("is_active", false));
            }
        }
    }

    public synchronized void updateSubscription(StoreListener store, String group, JSONObject subscription) {
        JSONObject products = Environment.env.optJSONObject(Environment.PARAM_PRODUCTS);
        if (products == null) {
            products = new JSONObject();
            Environment.env.put(Environment.PARAM_PRODUCTS, products);
        }
        boolean active = subscription.optBoolean("is_active");
        boolean hadActive = Environment.env.search("persist.had_active." + group, false);
        if (active && !hadActive) {
            Environment.env.persist("had_active", Utils.json(group, true));
        }
        JSONObject entitlement = new JSONObject(subscription);
        entitlement.put("had_active", active || hadActive);
        JSONObject previous = products.optJSONObject(group);
        products.put(group, entitlement);
        if (previous == null || previous.optBoolean("is_active") != active) {
            NotificationCenter.postNotification("subscription.changed", "product", group, "is_active", active);
        }
    }
}
