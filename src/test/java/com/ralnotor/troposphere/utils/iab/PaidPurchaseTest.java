package com.ralnotor.troposphere.utils.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnotor.troposphere.App;
import com.ralnotor.troposphere.AppStoreTest;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The one place the billing stand-in is paid: the test has the account pay for a sku.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {
    static final String MONTHLY = "com.ralnotor.troposphere.premium.monthly";
    private TroposphereActivity activity;

    @After
    public void tearDown() {
        App.destroy();
        IabHelper.paid.clear();
        StandInServer.reset();
    }

    @Test
    public void paidPurchaseIsRecordedAndItsGroupActive() throws Exception {
        activity = App.start().get();
        App.jump(activity, AppStoreTest.STORE + "index.json");
        App.waitUntil(() -> AppStoreTest.storePage(activity).contains("Premium (monthly)"));
        // The sku has to be marked paid before the request is sent.
        IabHelper.paid.add(MONTHLY);
        App.request(AppStoreTest.purchase(MONTHLY));
        App.waitUntil(() -> Boolean.TRUE.equals(Environment.env.search("products.premium.is_active")));
        assertEquals(true, Environment.env.search("products.premium.had_active"));
        // The empty default makes a missing preference fail the check rather than throw.
        assertTrue(activity.getSharedPreferences("appstore", Context.MODE_PRIVATE).getString("subscriptions", "").contains(MONTHLY));
        // The key carries the sku with dots replaced by dashes:
        // com.ralnotor.troposphere.premium.monthly becomes
        // com-ralnotor-troposphere-premium-monthly.
        assertEquals(true, Environment.env.search("persist.trial_utilized.com-ralnotor-troposphere-premium-monthly"));
    }
}
