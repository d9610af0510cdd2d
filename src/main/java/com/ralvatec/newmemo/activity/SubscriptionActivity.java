/*
 * Shows the monthly subscription offer from a shared BillingProcessor, shows the active
 * subscription's order details, and starts purchase, upgrade, store-account, help and
 * support-email flows. The processor is read from AppClass in both onCreate and onResume. When it
 * is absent, startBillingContext is called and nothing is listed. Otherwise showSKUsDetails fills
 * the RecyclerView through SubscriptionAdapter, which gets this activity as its click listener and
 * the same processor. onActivityResult gives results to the processor first, so purchases started
 * by subscribeMemo or updateSubscription can complete. Methods taking a single View have the
 * signature Android needs for handlers named in a layout's onClick attribute.
 */
package com.ralvatec.newmemo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.AppClass;
import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.adapter.GenericRecyclerView;
import com.ralvatec.newmemo.adapter.SubscriptionAdapter;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick {
    private RecyclerView recyclerView;
    private SubscriptionAdapter adapter;

    /**
     * subscribeMemo, updateSubscription and contactMe check this for null, while the other methods
     * use it directly and so expect the billing context to exist.
     */
    private BillingProcessor bp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("Subscription");
        }
        // Reuses the app-wide processor when one exists; otherwise startBillingContext is asked to
        // create it, and the SKU list is not built in this call.
        bp = AppClass.getBillingContext();
        if (bp == null) {
            startBillingContext(this);
        } else
            showSKUsDetails();
    }

    /**
     * The recycler view is made visible only when the listing has at least one SKU; a null or
     * empty listing leaves the layout as inflated. The subscribed panel is handled separately, so
     * it can appear even with no listing.
     */
    public void showSKUsDetails() {
        AdView adView = findViewById(R.id.adView);
        adManagement(adView);
        List<SkuDetails> skuDetailsList = getSubscriptionListingDetails();
        if ((skuDetailsList != null) && (skuDetailsList.size() > 0)) {
            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setVisibility(View.VISIBLE);
            // This activity is passed both as the context and as the row click listener, and bp is
            // passed so rows can tint products already subscribed.
            adapter = new SubscriptionAdapter(SubscriptionActivity.this, SubscriptionActivity.this, bp);
            adapter.setList(skuDetailsList);
            recyclerView.setAdapter(adapter);
        }
        // An active memo_monthly subscription hides the why-subscribe text and shows the order
        // panel; its order id and date fields are filled only when the processor returns
        // transaction details.
        if (bp.isSubscribed("memo_monthly")) {
            TransactionDetails transactionDetails = bp.getSubscriptionTransactionDetails("memo_monthly");
            findViewById(R.id.sub_info_monthly).setVisibility(View.VISIBLE);
            findViewById(R.id.why_sub_info).setVisibility(View.GONE);
            if (transactionDetails != null) {
                ((TextView) findViewById(R.id.order_id)).setText(transactionDetails.purchaseInfo.purchaseData.orderId);
                ((TextView) findViewById(R.id.purchase_date)).setText(transactionDetails.purchaseInfo.purchaseData.purchaseTime.toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the processor reports as not its own (false) reach the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Row clicks do nothing, and onLongClick returns false so a long press is not consumed.
     */
    @Override
    public void onClick(View view, int position) {
    }

    @Override
    public boolean onLongClick(View view, int position) {
        return false;
    }

    /**
     * The developer payload is "MEMO_SUBSCRIBED_" plus the upper-cased SKU, e.g. memo_monthly
     * gives MEMO_SUBSCRIBED_MEMO_MONTHLY.
     */
    public void subscribeMemo(String skuId) {
        if (bp != null)
            bp.subscribe(SubscriptionActivity.this, skuId, "MEMO_SUBSCRIBED_" + skuId.toUpperCase());
    }

    /**
     * Switches from freeProductCode to premiumProductCode, with the payload built from the new SKU
     * as in subscribeMemo.
     */
    public void updateSubscription(String freeProductCode, String premiumProductCode) {
        if (bp != null)
            bp.updateSubscription(SubscriptionActivity.this, freeProductCode, premiumProductCode, "MEMO_SUBSCRIBED_" + premiumProductCode.toUpperCase());
    }

    /**
     * Only memo_monthly is requested, the same SKU the subscribed checks use.
     */
    public List<SkuDetails> getSubscriptionListingDetails() {
        ArrayList<String> subsList = new ArrayList<>();
        subsList.add("memo_monthly");
        return bp.getSubscriptionListingDetails(subsList);
    }

    public void manageSubscription(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account")));
    }

    /**
     * Opens an email chooser addressed to support. The body carries order id, purchase date,
     * auto-renew flag and purchase state only when memo_monthly is active and details exist;
     * otherwise it is empty.
     */
    public void contactMe(View view) {
        String textMessage = "";
        if ((bp != null) && (bp.isSubscribed("memo_monthly"))) {
            TransactionDetails transactionDetails = bp.getSubscriptionTransactionDetails("memo_monthly");
            if (transactionDetails != null) {
                textMessage = "Order ID: " + transactionDetails.purchaseInfo.purchaseData.orderId;
                textMessage += ("\n\nPurchase Date: " + transactionDetails.purchaseInfo.purchaseData.purchaseTime.toString());
                textMessage += ("\n\nAuto Renewing: " + transactionDetails.purchaseInfo.purchaseData.autoRenewing);
                textMessage += ("\n\nPurchase State: " + transactionDetails.purchaseInfo.purchaseData.purchaseState.name());
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@memo-app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Memo - Subscription");
        intent.putExtra(Intent.EXTRA_TEXT, textMessage);
        startActivity(Intent.createChooser(intent, "Email..."));
    }

    public void subInfo(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&oco=1")));
    }

    /**
     * False when no transaction is stored for sku, otherwise the purchase's autoRenewing flag.
     */
    private boolean isAutoRenewOn(String sku) {
        TransactionDetails transactionDetails = bp.getSubscriptionTransactionDetails(sku);
        return transactionDetails != null && transactionDetails.purchaseInfo.purchaseData.autoRenewing;
    }

    /**
     * onResume also follows onCreate, so on first launch it shows the processor that onCreate
     * started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on every resume picks up a processor that was created while this screen was
        // in the background.
        bp = AppClass.getBillingContext();
        if (bp == null) {
            startBillingContext(this);
        } else
            showSKUsDetails();
    }
}
