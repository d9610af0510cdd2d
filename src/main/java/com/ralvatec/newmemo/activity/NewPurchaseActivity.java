/*
 * Runs the subscription screen on the Play Billing Library. onCreate builds a billing client whose
 * purchase listener handles the results of a launched purchase, and then connects. Once connected,
 * getListsSubDetail fills the toggle with the weekly and monthly plans sorted by price, and a
 * subscription query looks for an active purchase. Every purchase seen is acknowledged if needed.
 * setButtonVisibility then switches the screen between the purchase controls and an order-info
 * card, and stores the subscribed flag and the purchase as JSON in preferences. The subscribe
 * button buys whichever plan id the toggle last put in subscription.
 */
package com.ralvatec.newmemo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Sub;
import com.ralvatec.newmemo.util.Utils;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NewPurchaseActivity extends AppCompatActivity {

    private static final String memo_ai_weekly = "memo_ai_weekly";
    private static final String memo_ai_monthly = "memo_ai_monthly";
    /**
     * Product ids queried in getListsSubDetail; only these two are matched when building the
     * toggle.
     */
    private final ArrayList<String> subscriptionItemIDs = new ArrayList<String>() {{
        add(memo_ai_weekly);add(memo_ai_monthly);
    }};
    /**
     * Plans shown by the toggle, kept in ascending price order so a toggle position indexes the
     * same plan here.
     */
    private final ArrayList<Sub> subItems = new ArrayList<>();
    private BillingClient billingClient;
    private Button subscribe;
    private ToggleSwitch toggleSwitch;
    /**
     * Product id of the plan selected in the toggle; it stays null until the toggle listener sets
     * it, and while it is null the subscribe button shows a snackbar instead.
     */
    private String subscription;
    private LinearLayout toggleButtonLayout;
    /**
     * Both the purchase listener and the startup query set these to true and to the latest
     * purchased item; nothing here resets them, so once subscribed the screen stays in the info
     * state.
     */
    private Purchase purchasedProduct;
    private boolean alreadySubscribed;
    private CardView infoPurchaseLayout;
    private NestedScrollView descriptionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_subscription);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_subscription));
        }
        TextView tx = findViewById(R.id.subscriptionDesc);
        tx.setTextColor(getResources().getColor(Utils.colorMode(this)));

        subscribe = findViewById(R.id.subscribe_button);
        toggleSwitch = findViewById(R.id.tsSubscriptions);
        toggleButtonLayout = findViewById(R.id.toggleButtonLayout);
        descriptionLayout = findViewById(R.id.descriptionLayout);
        infoPurchaseLayout = findViewById(R.id.infoPurchaseLayout);

        // Buys the currently selected plan; subscription is read at click time, not when the
        // listener is set.
        subscribe.setOnClickListener(v -> {
            getSubPurchases(subscription);
        });

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    // ITEM_ALREADY_OWNED is handled like OK, so the returned purchases still mark
                    // the user as subscribed. Each purchase is acknowledged whatever its state,
                    // but only purchased ones change the subscribed state.
                    if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && list != null) {
                        for (Purchase purchase : list) {
                            verifySubPurchase(purchase);
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {    // 1
                                alreadySubscribed = true;
                                purchasedProduct = purchase;
                            }
                        }
                    }
                    // Refreshes the screen after every result, including cancelled or failed ones,
                    // using the last known state.
                    setButtonVisibility(alreadySubscribed, purchasedProduct);
                }).build();
        establishConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts to the UI thread so billing callbacks can call it directly. The subscribed branch
     * stores the flag and the purchase JSON that contactMe reads later, hides the purchase
     * controls and fills the order card. The other branch clears both preferences and shows the
     * subscribe button.
     */
    void setButtonVisibility(boolean alreadySubscribed, Purchase purchase) {
        runOnUiThread(() -> {
            if (alreadySubscribed) {
                AppPreferenceManager.setBoolean("ai_memo_subscribed", true);
                AppPreferenceManager.setString("ai_memo_subscribed_data", new Gson().toJson(purchase));
                subscribe.setVisibility(View.GONE);
                toggleSwitch.setVisibility(View.GONE);
                toggleButtonLayout.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.GONE);
                infoPurchaseLayout.setVisibility(View.VISIBLE);
                TextView orderId = findViewById(R.id.order_id);
                orderId.setText(purchase.getOrderId());
                TextView purchaseDate = findViewById(R.id.purchase_date);
                purchaseDate.setText(String.valueOf(new Date(purchase.getPurchaseTime())));
                TextView state = findViewById(R.id.purchaseState);
                String states;
                // Turns the numeric purchase state into the label shown in the card; any value
                // outside 0 to 2 shows UNKNOWN.
                switch (purchase.getPurchaseState()) {
                    case 0:
                        states = "UNKNOWN";
                        break;
                    case 1:
                        states = "PURCHASED";
                        break;
                    case 2:
                        states = "PENDING";
                        break;
                    default:
                        states = "UNKNOWN";
                        break;
                }
                state.setText(states);
            } else {
                AppPreferenceManager.setBoolean("ai_memo_subscribed", false);
                AppPreferenceManager.setString("ai_memo_subscribed_data", null);
                subscribe.setVisibility(View.VISIBLE);
            }

        });
    }

    void establishConnection() {
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Plan details are requested whatever the setup result, and before the query
                    // for existing purchases.
                    getListsSubDetail();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Looks up subscriptions already owned, so a returning subscriber sees the
                        // order card without buying again.
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult1, list) -> {
                            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (Purchase purchase : list) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        verifySubPurchase(purchase);
                                        alreadySubscribed = true;
                                        purchasedProduct = purchase;
                                    }
                                }
                            }
                            setButtonVisibility(alreadySubscribed, purchasedProduct);
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Reconnects by starting the whole connection again, which repeats the plan
                    // and purchase queries once setup finishes.
                    establishConnection();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches details for the chosen plan id and launches the purchase flow with the first details
     * returned; the outcome arrives in the purchase listener set in onCreate.
     */
    void getSubPurchases(String strType) {
        if (strType != null && !strType.isEmpty()) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(strType).setProductType(BillingClient.ProductType.SUBS).build());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> launchSubPurchase(productDetailsList.get(0)));
        } else {
            Utils.showSnackBar(findViewById(android.R.id.content), getString(R.string.snackbar_no_product));
        }
    }


    void getListsSubDetail() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String s : subscriptionItemIDs) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.SUBS).build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {

            for (ProductDetails productDetails : productDetailsList) {
                // Ids are matched without regard to case. The price comes from the first pricing
                // phase of the first offer, and amounts are in micros, so 1990000 is 1.99 in the
                // local currency. The formatted price becomes the toggle label.
                if (productDetails.getProductId().equalsIgnoreCase(memo_ai_weekly)) {
                    Sub weekly = new Sub();
                    weekly.setSubId(productDetails.getProductId());
                    weekly.setSubAmountInMicros(productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
                    weekly.setSubText(productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " / Week\n(Auto-renewal)");
                    subItems.add(weekly);
                } else if (productDetails.getProductId().equalsIgnoreCase(memo_ai_monthly)) {
                    Sub monthly = new Sub();
                    monthly.setSubId(productDetails.getProductId());
                    monthly.setSubAmountInMicros(productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
                    monthly.setSubText(productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " /  Month\n(Auto-renewal)");
                    subItems.add(monthly);
                }
                // Sorting by micros puts the cheaper plan first. The sort and the toggle refresh
                // run after each product, so the last pass shows the full ordered list. Example:
                // weekly at 1990000 and monthly at 4990000 puts weekly at position 0.
                Collections.sort(subItems, (s1, s2) -> (int) (s1.getSubAmountInMicros() - s2.getSubAmountInMicros()));
                runOnUiThread(() -> {
                    // The listener maps a toggle position back to subItems, so subscription names
                    // the plan at that sorted index.
                    toggleSwitch.setOnToggleSwitchChangeListener(position -> subscription = subItems.get(position).getSubId());
                    toggleSwitch.setTitles(subItems);
                    toggleSwitch.setCheckedTogglePosition(0);
                });
            }
        });
    }

    /**
     * Buys the first offer of the plan, which is the same offer whose price the toggle showed.
     */
    void launchSubPurchase(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
        productList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken()).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Acknowledges a purchase that is not yet acknowledged; the result callback is empty, so
     * nothing on screen depends on it.
     */
    void verifySubPurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            });

        }
    }

    /**
     * Builds a support email body from the purchase JSON saved by setButtonVisibility, decoded
     * with Gson; with no saved purchase the body is empty.
     */
    public void contactMe(View view) {
        StringBuilder s = new StringBuilder();
        if (AppPreferenceManager.getString("ai_memo_subscribed_data") != null) {
            Purchase purchase = new Gson().fromJson(AppPreferenceManager.getString("ai_memo_subscribed_data"), Purchase.class);
            if (purchase != null) {
                s.append("Order ID: ").append(purchase.getOrderId());
                s.append("\n\nPurchase Date: ").append(new Date(purchase.getPurchaseTime()));
                String states;
                switch (purchase.getPurchaseState()) {
                    case 0:
                        states = "UNKNOWN";
                        break;
                    case 1:
                        states = "PURCHASED";
                        break;
                    case 2:
                        states = "PENDING";
                        break;
                    default:
                        states = "UNKNOWN";
                        break;
                }
                s.append("\n\nPurchase State: ").append(states);
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Memo - AI Subscription");
        intent.putExtra(Intent.EXTRA_TEXT, s.toString());
        // The chooser lets the user pick an email app for the prepared message.
        startActivity(Intent.createChooser(intent, "Email..."));
    }

    public void purchaseInfo(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/2850369")));
    }

    /**
     * Opens the Google Play subscriptions page, where the user manages or cancels plans.
     */
    public void cancelSubscription(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    /**
     * Opens the subscription terms page through Utils.loadURL; the privacy policy handler below
     * works the same way.
     */
    public void onTermsClick(View view) {
        Utils.loadURL(this, "http://app-site.example/memo_subscription.html");
    }

    public void onPrivacyPolicyClick(View view) {
        Utils.loadURL(this, "http://app-site.example/memo.html");
    }
}
