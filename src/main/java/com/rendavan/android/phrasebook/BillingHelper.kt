/*
 * Manages one shared billing client that lets the user pay to remove ads. It connects lazily,
 * reports billing availability and the ads state to the registered activity, loads product
 * details, launches purchases and acknowledges completed ones. Every public entry point goes
 * through ensureConnected, which builds the client on first use and runs the given action either
 * at once when the client is ready or after a successful setup. initialize must be called first,
 * because it stores the listener that all status callbacks reach and starts the product-details
 * query that launchPurchaseFlow later searches.
 */
package com.rendavan.android.phrasebook

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.rendavan.android.phrasebook.ak.bc.R

object BillingHelper {
    /**
     * The activity passed to initialize implements this. onBillingAvailable follows the connection
     * state, and onAdsDisabled receives whether the disable-ads SKU is among the purchases.
     */
    interface AdsStateListener {
        fun onAdsDisabled(disabled: Boolean)
        fun onBillingAvailable(available: Boolean)
    }

    private var billingClient: BillingClient? = null
    private var adsListener: AdsStateListener? = null
    /**
     * Only a successful details query fills this. Until then it stays null, so every purchase
     * attempt shows the failure toast.
     */
    private var mSkuDetailsList: List<SkuDetails>? = null

    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken).build()
        billingClient?.acknowledgePurchase(acknowledgeParams, object : AcknowledgePurchaseResponseListener {
            override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                // The outcome of the acknowledgement is not used
            }
        })
    }

    /**
     * The client is built once for the whole object, with the first activity passed in. If setup
     * finishes with a non-OK code, onConnected never runs and no availability is reported.
     */
    private fun ensureConnected(activity: Activity, onConnected: () -> Unit) {
        if (billingClient == null) billingClient = buildBillingClient(activity)
        if (billingClient!!.isReady) {
            adsListener?.onBillingAvailable(true)
            onConnected()
            return
        }
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                adsListener?.onBillingAvailable(false)
            }
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    adsListener?.onBillingAvailable(true)
                    // Refreshing before onConnected means the ads state is reported on every new
                    // connection, not only when a caller asks for it.
                    refreshAdsStatus(activity)
                    onConnected()
                }
            }
        })
    }

    private fun buildBillingClient(activity: Activity): BillingClient {
        return BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
                    refreshAdsStatus(activity)
                    // Pending purchases are skipped until they
                    // complete, and already acknowledged ones are not sent again.
                    purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
                        ?.forEach { acknowledgePurchase(it) }
                }
            })
            .build()
    }

    /**
     * The activity must implement AdsStateListener and be an AdsBaseActivity, or the casts
     * here and in querySkuDetails throw. Returns BillingHelper itself.
     */
    fun initialize(activity: Activity) = apply {
        adsListener = activity as AdsStateListener
        ensureConnected(activity) { querySkuDetails(activity) }
    }

    private fun querySkuDetails(activity: Activity) {
        val skuList = (activity as AdsBaseActivity).getDisableAdsSkus()
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType("inapp")
            .build()
        billingClient?.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                // A failed response or a null list keeps whatever list was stored before.
                if (billingResult.responseCode == BillingResponseCode.OK && skuDetailsList != null) {
                    mSkuDetailsList = skuDetailsList
                }
            }
        })
    }

    private fun launchPurchaseFlow(activity: Activity, sku: String?) {
        // The lookup uses the cached details. A null or unknown sku finds no match and shows the
        // toast.
        val skuDetails = mSkuDetailsList?.find { it.sku == sku }
        if (skuDetails == null) {
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
            return
        }
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails).build()
        val responseCode = billingClient?.launchBillingFlow(activity, flowParams)?.responseCode
        // A null code, when there is no client, also differs from OK and shows the toast.
        if (responseCode != BillingResponseCode.OK) {
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * With no listener, the safe call skips evaluating its argument, so no purchase query runs at
     * all.
     */
    fun refreshAdsStatus(activity: Activity) = adsListener?.onAdsDisabled(
        isPurchased(activity, activity.getString(R.string.disable_ads_sku_id)) ?: false
    )

    /**
     * The result is captured from the callback. It can be true only when the client is already
     * ready, because then the query runs before returning. When a connection has to be started
     * first, the check runs later and this returns false.
     */
    fun isPurchased(activity: Activity, skuId: String): Boolean? {
        var result: Boolean? = null
        ensureConnected(activity) {
            val purchasesResultWrapper = billingClient?.queryPurchases("inapp")
            val purchases = purchasesResultWrapper?.purchasesList
            result = purchases?.any { it.sku == skuId }
        }
        return result == true
    }

    fun purchaseDisableAds(activity: Activity) {
        purchaseSku(activity, activity.getString(R.string.disable_ads_sku_id))
    }

    /**
     * Any sku can be passed, but launchPurchaseFlow only finds SKUs whose details were loaded from
     * getDisableAdsSkus.
     */
    fun purchaseSku(activity: Activity, sku: String?) {
        ensureConnected(activity) {
            launchPurchaseFlow(activity, sku)
        }
    }
}
