/*
 * Shows the in-app purchase screen: the single product listing and, once bought, the stored order
 * details, with buttons for order history, purchase help and a support email. The product listing
 * and the purchase are both read as JSON from AppPreferenceManager and rebuilt with Gson, so
 * nothing here queries billing for them. onCreate and onResume each either call
 * startBillingServiceConnection or call showSKUsDetails, depending on the client obtained in
 * onCreate. Tapping the listed product asks AppClass for the current client and hands that item to
 * purchase.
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
import com.ralvatec.newmemo.adapter.PurchaseAdapter;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.Utils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseActivity extends BaseActivity implements GenericRecyclerView.OnViewHolderClick {

    private BillingClient bp;
    private PurchaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.screen_purchase));
        }

        TextView purchaseDesc = findViewById(R.id.purchaseDesc);
        purchaseDesc.setTextColor(getResources().getColor(Utils.colorMode(this)));

        // The field keeps this first value; onResume tests the same field, so its branch follows
        // what was returned here.
        bp = AppClass.getBillingClient();
        if (bp == null) {
            startBillingServiceConnection();
        } else {
            showSKUsDetails();
        }
    }

    /**
     * Builds the screen from stored preferences: a one-item product list when a listing is saved,
     * and the order panel when the purchase flag is set. When a client existed at creation,
     * onResume runs this again right after onCreate, and each call creates a fresh
     * PurchaseAdapter.
     */
    public void showSKUsDetails() {

        adManagement(findViewById(R.id.adView));

        // Null when no listing is saved; the list then stays as the layout defines it and adapter
        // stays unset, so no rows exist to trigger onClick.
        SkuDetails skuDetails = getPurchaseListingDetails();
        if (skuDetails != null) {
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new PurchaseAdapter(this, this);
            // The adapter takes a list, so the one saved product is wrapped in a single-element
            // list.
            List<SkuDetails> skuDetailsList = new ArrayList<>();
            skuDetailsList.add(skuDetails);
            adapter.setList(skuDetailsList);
            recyclerView.setAdapter(adapter);
        }

        // The flag alone is not enough: the stored details must also parse to a non-null Purchase
        // before the order panel replaces the explanation text. Gson returns null when the stored
        // string is null.
        if (AppPreferenceManager.getBoolean("memo_purchased")) {
            Gson gson = new Gson();
            Purchase purchase = gson.fromJson(AppPreferenceManager.getString("memo_purchase_details"), Purchase.class);
            if (purchase != null) {
                findViewById(R.id.info_purchase).setVisibility(View.VISIBLE);
                findViewById(R.id.why_purchase_info).setVisibility(View.GONE);
                TextView orderId = (TextView) findViewById(R.id.order_id);
                orderId.setText(purchase.getOrderId());
                TextView purchaseDate = (TextView) findViewById(R.id.purchase_date);
                // getPurchaseTime is epoch milliseconds, shown through Date.toString in the
                // device's default time zone rather than a localized format.
                purchaseDate.setText(String.valueOf(new Date(purchase.getPurchaseTime())));

                String purchaseState = "";

                // Any state other than PENDING or PURCHASED is shown as UNKNOWN; contactMe repeats
                // the same mapping for the email body.
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PENDING:
                        purchaseState = "PENDING";
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        purchaseState = "PURCHASED";
                        break;
                    default:
                        purchaseState = "UNKNOWN";
                        break;
                }

                TextView purchaseState_tv = (TextView) findViewById(R.id.purchaseState);
                purchaseState_tv.setText(purchaseState);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the saved listing parsed from JSON, or null when the key yields null. The preference
     * is read twice, once for the check and once to parse.
     */
    public SkuDetails getPurchaseListingDetails() {
        SkuDetails skuDetails = null;
        if (AppPreferenceManager.getString("memo_purchase_sku") != null) {
            Gson gson = new Gson();
            skuDetails = gson.fromJson(AppPreferenceManager.getString("memo_purchase_sku"), SkuDetails.class);
        }
        return skuDetails;
    }

    /**
     * Hands the store account URL to any app that can view it.
     */
    public void orderHistoryClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account")));
    }

    /**
     * Prepares a support email whose body carries order ID, purchase date and state when purchase
     * details are stored; otherwise the body is an empty string. Unlike showSKUsDetails, it checks
     * only for stored details, not the purchased flag.
     */
    public void contactMe(View view) {

        String orderDetails = "";

        if (AppPreferenceManager.getString("memo_purchase_details") != null) {

            Gson gson = new Gson();
            Purchase purchase = gson.fromJson(AppPreferenceManager.getString("memo_purchase_details"), Purchase.class);
            if (purchase != null) {

                orderDetails = "Order ID: " + purchase.getOrderId();
                orderDetails += "\n\nPurchase Date: " + new Date(purchase.getPurchaseTime());

                String purchaseState = "";

                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PENDING:
                        purchaseState = "PENDING";
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        purchaseState = "PURCHASED";
                        break;
                    default:
                        purchaseState = "UNKNOWN";
                        break;
                }
                orderDetails += "\n\nPurchase State: " + purchaseState;
            }
        }

        // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps; recipient,
        // subject and body travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@memoapp.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Memo - Purchase");
        emailIntent.putExtra(Intent.EXTRA_TEXT, orderDetails);
        startActivity(Intent.createChooser(emailIntent, "Email..."));
    }

    public void purchaseInfo(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/2850369")));
    }

    /**
     * Reads the client from AppClass at tap time instead of using the field; when it returns null
     * the tap does nothing. The position indexes the adapter's one-item list.
     */
    @Override
    public void onClick(View view, int position) {
        BillingClient bp = AppClass.getBillingClient();
        if (bp != null) {
            SkuDetails skuDetails = adapter.getItem(position);
            purchase(skuDetails);
        }
    }

    /**
     * Repeats onCreate's branch on the same field, so returning to the screen rebuilds it from
     * preferences and shows a purchase stored meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bp == null) {
            startBillingServiceConnection();
        } else {
            showSKUsDetails();
        }
    }

    /**
     * Long presses are not handled; returning false reports the event as unconsumed.
     */
    @Override
    public boolean onLongClick(View view, int position) {
        return false;
    }
}
