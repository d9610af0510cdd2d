/*
 * Base screen that connects one shared Play Billing client, checks which in-app purchases and
 * subscriptions the user owns, and decides whether to show an adaptive AdMob banner. onCreate
 * connects the client, and onBillingSetupFinished then starts three asynchronous queries. Their
 * results are cached as flags plus Gson-serialized Purchase JSON in AppPreferenceManager. The
 * companion functions read only that cache to hide the banner container or load a new banner into
 * it. State is shared across screens through AppClass.billingClient and the companion's
 * baseActivity and myAdView, which always hold whatever was assigned last.
 */
package com.ralvatec.newmemo

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.ralvatec.newmemo.activity.AllMemoListActivity
import com.ralvatec.newmemo.activity.ArchivedActivity
import com.ralvatec.newmemo.activity.BackupRestoreActivity
import com.ralvatec.newmemo.activity.LabelActivity
import com.ralvatec.newmemo.activity.PurchaseActivity
import com.ralvatec.newmemo.activity.ReminderActivity
import com.ralvatec.newmemo.activity.SettingsActivity
import com.ralvatec.newmemo.activity.StarredActivity
import com.ralvatec.newmemo.activity.SyncActivity
import com.ralvatec.newmemo.ai.AIActivity
import com.ralvatec.newmemo.util.AppPreferenceManager
import com.ralvatec.newmemo.util.Utils
import com.ralvatec.newmemo.widget.StackWidgetProvider
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson

/**
 * Every subclass screen is its own billing listener, but only the instance that first built the
 * shared client receives onPurchasesUpdated, because the listener is fixed when the client is
 * built.
 */
open class BaseActivity : AppCompatActivity(), PurchasesUpdatedListener, BillingClientStateListener {

    // SKU id -> details of the in-app products returned by the billing client
    private val skusWithSkuDetails: MutableMap<String, SkuDetails> = LinkedHashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each newly created subclass replaces the companion's activity reference, so banners are
        // always built with whichever screen was created most recently.
        baseActivity = this
        startBillingServiceConnection()
    }

    override fun onPause() {
        super.onPause()
        // The home-screen widgets reload their notes, which this screen may have changed.
        sendBroadcast(Intent(StackWidgetProvider.UPDATE).setClass(this, StackWidgetProvider::class.java))
    }

    /**
     * Public entry point so subclasses can ask for a reconnect; it only delegates to
     * connectToBillingService.
     */
    fun startBillingServiceConnection() {
        connectToBillingService()
    }

    private fun connectToBillingService() {
        // The client is built only once and stored in AppClass, so every screen shares it. The
        // PurchasesUpdatedListener stays the activity that built it.
        if (AppClass.billingClient == null) {
            AppClass.billingClient = BillingClient.newBuilder(AppClass.context!!).enablePendingPurchases().setListener(this).build()
        }

        // A client that is already connected is left alone. Otherwise the result arrives later in
        // onBillingSetupFinished, and a thrown exception is only logged, with no retry.
        if (AppClass.billingClient != null && !AppClass.billingClient!!.isReady) {
            try {
                AppClass.billingClient!!.startConnection(this)
            } catch (e: Exception) {
                Utils.logError("Billing_Conn_Error", e.message)
            }
        }
    }

    /**
     * Reconnects straight away, so each disconnect brings another connection attempt through the
     * same path.
     */
    override fun onBillingServiceDisconnected() {
        connectToBillingService()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any non-OK setup result skips all three queries, so the cached flags keep their previous
        // values and the banner logic goes on using them.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetailsAsync()

            // Verify the purchase for IAP
            queryPurchasesAsync()

            // Verify the purchase for Subs
            querySubscriptionsAsync()
        }
    }

    private fun querySubscriptionsAsync() {
        val activity: BaseActivity = this

        // Only an OK result changes the cache. An OK with an empty list clears the subscription
        // flag and its JSON, and an error code leaves both as they were.
        AppClass.billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (list.isEmpty()) {
                    // No records in the backend, set to false
                    AppPreferenceManager.setBoolean("ai_memo_subscribed", false)
                    AppPreferenceManager.setString("ai_memo_subscribed_data", null)
                } else {
                    for (purchase in list) {
                        val purchases = HashSet<Purchase>()
                        purchases.addAll(list)
                        // Process all the purchases
                        activity.processSubscriptions(purchases)
                    }
                }
            }
        }
    }

    /**
     * All purchases write the same two keys, so the last one in the set's iteration order decides
     * the result. For example, a PURCHASED entry followed by a PENDING one leaves the flag false.
     */
    private fun processSubscriptions(subscription: Set<Purchase>) {
        for (purchase in subscription) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Yes, user already purchased or subscribed.
                    if (!purchase.isAcknowledged) {
                        // Acknowledge it
                        val purchaseToken = purchase.purchaseToken
                        // Acknowledging runs asynchronously, and the flag below is set to true
                        // whether or not that acknowledgement later succeeds.
                        acknowledgeSubscriptions(purchaseToken)
                    }
                    AppPreferenceManager.setBoolean("ai_memo_subscribed", true)
                    // adManagementNew later parses this JSON back with Gson and checks
                    // purchaseState again before it hides the banner.
                    AppPreferenceManager.setString("ai_memo_subscribed_data", Gson().toJson(purchase))
                }
                else -> {
                    // If anything else, disable it.
                    AppPreferenceManager.setBoolean("ai_memo_subscribed", false)
                    AppPreferenceManager.setString("ai_memo_subscribed_data", null)
                }
            }
        }
    }

    private fun acknowledgeSubscriptions(purchaseToken: String) {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

        // The acknowledgement result is not used for subscriptions, so a failed acknowledgement
        // leaves the cached state unchanged.
        AppClass.billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) {
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                // Do nothing for Subscriptions
            }
        }
    }

    // Fetches the details of the "memo_purchase" in-app product and stores them
    private fun querySkuDetailsAsync() {
        // Only the single in-app product "memo_purchase" is requested.
        val skuList: MutableList<String> = ArrayList()
        skuList.add("memo_purchase")
        val params =
            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                .build()
        // Each returned SkuDetails is keyed by its sku in the map and also written as JSON to one
        // preference key. If several came back, the preference would keep the last one.
        AppClass.billingClient!!.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (skuDetails in skuDetailsList) {
                    skusWithSkuDetails[skuDetails.sku] = skuDetails
                    AppPreferenceManager.setString("memo_purchase_sku", Gson().toJson(skuDetails))
                }
            }
        }
    }

    private fun queryPurchasesAsync() {
        val activity: BaseActivity = this
        // Same flow as the subscription query, but for INAPP items and the "memo_purchased" /
        // "memo_purchase_details" keys. An OK empty result clears them, and an error leaves them
        // unchanged.
        AppClass.billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (list.isEmpty()) {
                    // No records in the backend, set to false
                    AppPreferenceManager.setBoolean("memo_purchased", false)
                    AppPreferenceManager.setString("memo_purchase_details", null)
                } else {
                    val purchases = HashSet<Purchase>()
                    purchases.addAll(list)
                    // Process all the purchases
                    activity.processPurchases(purchases)
                }
            }
        }
    }

    /**
     * Opens the Play purchase sheet from this activity. The outcome does not come back from this
     * call but arrives later in onPurchasesUpdated.
     */
    fun purchase(skuDetails: SkuDetails) {
        val billingFlowParams =
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        AppClass.billingClient!!.launchBillingFlow(this@BaseActivity, billingFlowParams).responseCode
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // OK and ITEM_ALREADY_OWNED both refresh the cache from the delivered purchases. Every
        // other code, such as a user cancel, leaves the cached flags untouched.
        when (billingResult.responseCode) {
            // When everything is fine and user accepted and completed the payment.
            BillingClient.BillingResponseCode.OK -> {
                purchases?.let {
                    this@BaseActivity.processPurchases(it.toSet())
                }
            }
            // When the item is already purchased.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchases?.let {
                    this@BaseActivity.processPurchases(it.toSet())
                }
            }
            // When the service is disconnected somehow or not responding,
            // we need to connect again and retry
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // A disconnect during a purchase triggers a reconnect, which in turn re-runs the
                // three queries once setup succeeds.
                connectToBillingService()
            }
        }
    }

    /**
     * Same last-one-wins rule as processSubscriptions, applied to the in-app purchase keys.
     */
    private fun processPurchases(purchases: Set<Purchase>) {
        for (purchase in purchases) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Yes, user already purchased or subscribed.
                    if (!purchase.isAcknowledged) {
                        // Acknowledge it
                        val purchaseToken = purchase.purchaseToken
                        acknowledge(purchaseToken)
                    }
                    AppPreferenceManager.setBoolean("memo_purchased", true)
                    AppPreferenceManager.setString("memo_purchase_details", Gson().toJson(purchase))
                }
                else -> {
                    // If anything else, disable it.
                    AppPreferenceManager.setBoolean("memo_purchased", false)
                    AppPreferenceManager.setString("memo_purchase_details", null)
                }
            }
        }
    }

    private fun acknowledge(purchaseToken: String) {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

        // The callback touches the companion's lateinit myAdView, so adManagementNew or
        // adManagementKeyboard must already have been called at least once. Otherwise this access
        // throws.
        AppClass.billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) {
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                // Refresh the banner so it gets hidden after the purchase
                if (myAdView.visibility == View.VISIBLE) {
                    // Running adManagementNew again now finds "memo_purchased" true with a
                    // PURCHASED record, so the container is set to GONE.
                    adManagementNew(myAdView)
                }
            }
        }
    }

    companion object {
        /**
         * Static state shared by all screens: the activity used to build AdViews and measure the
         * display, and the last banner container passed in.
         */
        private var baseActivity: BaseActivity? = null
        private lateinit var myAdView: FrameLayout

        /**
         * The in-app purchase is checked before the subscription. Ads are hidden only when the
         * billing client exists, a flag is true and its stored JSON parses to PURCHASED. Every
         * other case loads a fresh banner.
         */
        fun adManagementNew(mAdView: FrameLayout) {
            myAdView = mAdView
            if (AppClass.billingClient != null && AppPreferenceManager.getBoolean("memo_purchased")) {
                // Gson returns null for a null JSON string, which is why the null check below
                // covers a cleared record.
                val purchase = Gson().fromJson(AppPreferenceManager.getString("memo_purchase_details"), Purchase::class.java)
                // Check if Ad is purchased for this purchase
                if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    mAdView.visibility = View.GONE
                } else {
                    loadBanner(myAdView)
                }
            } else if (AppClass.billingClient != null && AppPreferenceManager.getBoolean("ai_memo_subscribed")) {
                val purchase = Gson().fromJson(AppPreferenceManager.getString("ai_memo_subscribed_data"), Purchase::class.java)
                // Check if AI is purchased for this purchase
                if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    mAdView.visibility = View.GONE
                } else {
                    loadBanner(myAdView)
                }
            } else {
                loadBanner(myAdView)
            }
        }

        /**
         * Unlike adManagementNew, this never loads an ad and only toggles visibility. With no
         * qualifying purchase, an open keyboard gives GONE and a closed one gives VISIBLE. A
         * purchased user always gets GONE.
         */
        fun adManagementKeyboard(mAdView: FrameLayout, isKeyboardOpen: Boolean) {
            myAdView = mAdView
            if (AppClass.billingClient != null && AppPreferenceManager.getBoolean("memo_purchased")) {
                val purchase = Gson().fromJson(AppPreferenceManager.getString("memo_purchase_details"), Purchase::class.java)
                // Check if Ad is purchased for this purchase
                if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    mAdView.visibility = View.GONE
                } else if (isKeyboardOpen) {
                    mAdView.visibility = View.GONE
                } else {
                    mAdView.visibility = View.VISIBLE
                }
            } else if (AppClass.billingClient != null && AppPreferenceManager.getBoolean("ai_memo_subscribed")) {
                val purchase = Gson().fromJson(AppPreferenceManager.getString("ai_memo_subscribed_data"), Purchase::class.java)
                // Check if AI is purchased for this purchase
                if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    mAdView.visibility = View.GONE
                } else if (isKeyboardOpen) {
                    mAdView.visibility = View.GONE
                } else {
                    mAdView.visibility = View.VISIBLE
                }
            } else if (isKeyboardOpen) {
                mAdView.visibility = View.GONE
            } else {
                mAdView.visibility = View.VISIBLE
            }
        }

        /**
         * Does nothing until some BaseActivity has been created. Each call builds a brand-new
         * AdView and removes whatever the container held before.
         */
        @Suppress("deprecation")
        private fun loadBanner(adContainerView: FrameLayout) {
            if (baseActivity == null) {
                return
            }
            val adSize: AdSize? = getAdSize(adContainerView)
            if (adSize != null) {
                // Create the banner ad view.
                val adView = AdView(baseActivity!!)
                // Stops the banner's child views from taking focus away from the screen's own
                // views.
                adView.descendantFocusability = AdView.FOCUS_BLOCK_DESCENDANTS
                adView.adUnitId = baseActivity!!.resources.getString(R.string.banner_ad_unit_id)

                // Replace ad container with new ad view.
                adContainerView.removeAllViews()
                adContainerView.addView(adView)

                // Here, we determine the adaptive banner ad size
                // based on the ad container's width.
                adView.setAdSize(adSize)

                // Add AdListener.
                adView.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        // A failed load hides the whole container, and it stays hidden until
                        // something sets it visible again, for example adManagementKeyboard.
                        adContainerView.visibility = View.GONE
                    }
                }

                // Create an ad request.
                var adRequest = AdRequest.Builder().build()
                // The counter resets only on the listed screens. If the stored count is 10 it
                // becomes 11. On the next call on a listed screen, 11 > 10 resets it to 0 and
                // sends the collapsible request. On any other screen it just keeps increasing.
                if (AppPreferenceManager.getInteger("ADS_SHOWN_COUNT") > 10 && isCorrectInstance()) {
                    // Let's reset the count again to 0
                    AppPreferenceManager.setInteger("ADS_SHOWN_COUNT", 0)
                    // Send a collapsible ad request
                    val extras = Bundle()
                    extras.putString("collapsible", "bottom")
                    adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                } else {
                    // Increment the ads
                    AppPreferenceManager.setInteger("ADS_SHOWN_COUNT", AppPreferenceManager.getInteger("ADS_SHOWN_COUNT") + 1)
                }

                // Start loading the ad in the background.
                adView.loadAd(adRequest)
            }
        }

        /**
         * Type checks against the most recently created activity, not against the screen that owns
         * the container passed in.
         */
        private fun isCorrectInstance(): Boolean {
            return (baseActivity is ArchivedActivity || baseActivity is StarredActivity || baseActivity is LabelActivity ||
                    baseActivity is ReminderActivity || baseActivity is AllMemoListActivity || baseActivity is SyncActivity || baseActivity is BackupRestoreActivity ||
                    baseActivity is SettingsActivity || baseActivity is AIActivity || baseActivity is PurchaseActivity
                    )
        }

        /**
         * Returns null when no activity exists yet, and loadBanner then skips building an ad.
         */
        private fun getAdSize(adContainerView: FrameLayout?): AdSize? {
            baseActivity ?: return null
            // Determine the screen width (less decorations) to use for the ad width.
            val display = baseActivity!!.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // The container reports width 0 before its first layout pass.
            var adWidthPixels = adContainerView?.width?.toFloat()

            // If the ad hasn't been laid out, default to the full screen width
            if (adWidthPixels!! == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            // Pixels are converted to dp for the adaptive size. For example, a width of 1080 px at
            // density 2.75 gives 392 dp.
            val adWidth = (adWidthPixels / density).toInt()

            // Get adaptive ad size and return for setting on the ad view.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(baseActivity!!, adWidth)
        }
    }
}
