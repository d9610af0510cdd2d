/*
 * Checks that Utils.anyPurchaseDone is true only when AppClass.billingClient is set and a stored
 * flag plus a Gson-serialized Purchase show a completed purchase (state 0). This holds for either
 * the memo purchase or the AI subscription, and a pending state 4 counts as not done.
 */
package com.ralvatec.newmemo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.ralvatec.newmemo.AppClass;
import com.ralvatec.newmemo.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseStateTest {
    // purchaseState 0 in the store's JSON reads as PURCHASED, 4 as PENDING
    private static void store(String flag, String key, int state) throws Exception {
        AppPreferenceManager.setBoolean(flag, true);
        // Saves the Purchase as Gson JSON under the given key, the form anyPurchaseDone is
        // expected to read back; the billing Purchase constructor can throw JSONException, hence
        // throws Exception.
        AppPreferenceManager.setString(key, new Gson().toJson(new Purchase("{\"purchaseState\":" + state + "}", "sig")));
    }

    @Test
    public void anyPurchaseDoneOnlyForACompletedStoredPurchaseWithBilling() throws Exception {
        AppClass.billingClient = null;
        assertFalse(Utils.anyPurchaseDone());
        store("memo_purchased", "memo_purchase_details", 0);
        assertFalse(Utils.anyPurchaseDone());
        // Nothing else in this test sets AppClass.billingClient, so the next assert relies on
        // SettingsActivity setup providing one.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(Utils.anyPurchaseDone());
        store("memo_purchased", "memo_purchase_details", 4);
        assertFalse(Utils.anyPurchaseDone());
        // Clears the memo flag so that the subscription pair alone decides the last two asserts.
        AppPreferenceManager.setBoolean("memo_purchased", false);
        store("ai_memo_subscribed", "ai_memo_subscribed_data", 0);
        assertTrue(Utils.anyPurchaseDone());
        store("ai_memo_subscribed", "ai_memo_subscribed_data", 4);
        assertFalse(Utils.anyPurchaseDone());
    }
}
