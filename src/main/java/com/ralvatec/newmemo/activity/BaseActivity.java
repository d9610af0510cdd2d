/*
 * Adds static ad helpers that forward to the parent class's Companion, plus a method that creates
 * and initializes the billing processor held in AppClass.
 */
package com.ralvatec.newmemo.activity;

import android.app.Activity;
import android.widget.FrameLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ralvatec.newmemo.AppClass;

public class BaseActivity extends com.ralvatec.newmemo.BaseActivity {

    /**
     * Passes the ad container and the keyboard visibility on to the Companion helper.
     */
    public static void adManagementKeyboard(final FrameLayout frameLayout, Boolean isKeyboardVisible) {
        Companion.adManagementKeyboard(frameLayout, isKeyboardVisible);
    }

    public static void adManagement(final FrameLayout frameLayout) {
        Companion.adManagementNew(frameLayout);
    }

    /**
     * Starts the processor of the old billing library for SubscriptionActivity and keeps it in
     * AppClass. The app holds no licence key for it.
     */
    public void startBillingContext(Activity activity) {
        // The processor is stored in AppClass before initialize runs, and all four handler
        // callbacks are empty, so billing events are not acted on here.
        AppClass.billingContext = new BillingProcessor(activity, null, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
            }
        });
        AppClass.billingContext.initialize();
    }
}
