/*
 * Checks the paid parts of the app: the remove-ads screen, the AI subscription screen, and the
 * main screen's review prompt, consent item, banner and app sharing. Purchases are handed to the
 * screens directly as Purchase objects built from ORDER. Results are read back from stored
 * preferences and from newly built screens, which shows that the purchase state outlives the
 * screen that received it.
 */
package com.ralvatec.newmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.util.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    /**
     * A purchase record in the billing library's JSON form; its order id "GPA.1" and the state
     * text "PURCHASED" are what the screens are expected to display for it.
     */
    private static final String ORDER = "{\"orderId\":\"GPA.1\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}";

    /**
     * Selects a drawer item by calling the activity's handler directly and returns the Intent it
     * started, so the next screen can be built from it.
     */
    private static Intent drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    private static CharSequence text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText();
    }

    @Test
    public void removeAdsListsKeptProductAndShowsStoredOrder() throws Exception {
        // Product details are stored beforehand as Gson JSON under "memo_purchase_sku", giving the
        // screen one product to list.
        AppPreferenceManager.setString("memo_purchase_sku", new Gson().toJson(new SkuDetails("{\"productId\":\"memo_purchase\",\"type\":\"inapp\",\"title\":\"Remove ads\"}")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, drawer(main, R.id.nav_remove_ads)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping the product alone completes nothing, so "memo_purchased" stays false, the order
        // panel stays hidden and the ad container keeps its one banner.
        screen.onClick(null, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(AppPreferenceManager.getBoolean("memo_purchased"));
        assertEquals(View.GONE, screen.findViewById(R.id.info_purchase).getVisibility());
        assertEquals(1, ((FrameLayout) screen.findViewById(R.id.adView)).getChildCount());

        // Reports an OK result with the purchase; a screen built afterwards without any Intent
        // shows the order, so the purchase is kept beyond this screen.
        screen.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(ORDER, "sig")));
        PurchaseActivity paid = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, paid.findViewById(R.id.info_purchase).getVisibility());
        assertEquals("GPA.1", text(paid, R.id.order_id));
        assertEquals("PURCHASED", text(paid, R.id.purchaseState));
        FrameLayout ad = paid.findViewById(R.id.adView);
        // Once paid, the ad container is hidden and emptied of its banner.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void aiSubscriptionOffersSubscribeUntilASubscriptionIsStored() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewPurchaseActivity screen = Robolectric.buildActivity(NewPurchaseActivity.class, drawer(main, R.id.nav_ai_sub)).setup().get();
        ShadowLooper.idleMainLooper();
        // Before any subscription only the subscribe button shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.subscribe_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.infoPurchaseLayout).getVisibility());
        screen.findViewById(R.id.subscribe_button).performClick();
        ShadowLooper.idleMainLooper();
        // Clicking subscribe alone does not mark the user as subscribed.
        assertFalse(AppPreferenceManager.getBoolean("ai_memo_subscribed"));
        // The policy and cancel buttons each open a fixed web page through a view Intent.
        screen.onPrivacyPolicyClick(null);
        assertEquals("http://app-site.example/memo.html", Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
        screen.cancelSubscription(null);
        assertEquals("https://play.google.com/store/account/subscriptions", Shadows.shadowOf(screen).getNextStartedActivity().getDataString());

        // Reporting an active subscription stores "ai_memo_subscribed", hides the button and shows
        // the order panel with its state.
        screen.setButtonVisibility(true, new Purchase(ORDER, "sig"));
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferenceManager.getBoolean("ai_memo_subscribed"));
        assertEquals(View.GONE, screen.findViewById(R.id.subscribe_button).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.infoPurchaseLayout).getVisibility());
        assertEquals("PURCHASED", text(screen, R.id.purchaseState));
    }

    @Test
    public void mainScreenAsksReviewRunsConsentHidesFailedBannerAndSharesApp() {
        // A counter of 20 makes the screen ask for a review; idling two seconds of looper time
        // runs work posted with a delay, after which the counter is back at 0.
        AppPreferenceManager.setInteger("APP_REVIEW_COUNTER", 20);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, (int) AppPreferenceManager.getInteger("APP_REVIEW_COUNTER"));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The consent item is hidden from the drawer.
        assertFalse(nav.getMenu().findItem(R.id.nav_gdpr_consent).isVisible());
        FrameLayout ad = main.findViewById(R.id.adView);
        // The banner container holds one child yet is hidden.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());

        // Sharing the app wraps an ACTION_SEND Intent, whose text is the app's store page for its
        // package, inside a chooser.
        Intent send = drawer(main, R.id.nav_share_app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ralvatec.newmemo", send.getStringExtra(Intent.EXTRA_TEXT));

        // A second launch counts up from the reset value to 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, (int) AppPreferenceManager.getInteger("APP_REVIEW_COUNTER"));
    }
}
