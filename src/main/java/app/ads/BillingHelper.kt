/*
 * Wraps the Play Billing client as one shared object for one-time in-app products, chiefly the
 * disable-ads SKU. Public calls go through ensureConnected, which lazily creates a single
 * BillingClient, starts its connection when it is not ready and only then runs the requested
 * action. initialize stores the activity as the PurchaseCallback and caches SKU details, and
 * purchases can only launch once those details are in skuDetailsList. Purchase state reaches the
 * activity through setPurchased and setBillingReady after each successful connection and whenever
 * the client reports purchase updates, when newly purchased items are also acknowledged.
 */
package app.ads

import android.app.Activity
import android.util.Log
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

object BillingHelper {
    private val TAG = BillingHelper::class.java.simpleName
    /**
     * Created once by ensureConnected and reused afterwards; still null before the first call that
     * connects.
     */
    private var billingClient: BillingClient? = null
    /**
     * Written only by SkuDetailsCacheListener on an OK response; launchBillingFlow looks products
     * up here.
     */
    private var skuDetailsList: List<SkuDetails>? = null
    private var purchaseCallback: PurchaseCallback? = null

    fun initialize(activity: Activity): BillingHelper {
        // The activity must implement PurchaseCallback or this cast throws ClassCastException;
        // querySkuDetails also casts it to AdsActivity.
        purchaseCallback = activity as PurchaseCallback
        ensureConnected(activity) { querySkuDetails(activity) }
        return this@BillingHelper
    }

    fun purchaseSku(activity: Activity, skuId: String) {
        ensureConnected(activity) { launchBillingFlow(activity, skuId) }
    }

    fun purchaseDisableAds(activity: Activity) {
        var skuId = activity.getString(R.string.disable_ads_sku_id)
        purchaseSku(activity, skuId)
    }

    fun isPurchased(activity: Activity, skuId: String): Boolean? {
        // The lambda below fills this before the log only when the client is already ready,
        // because onConnected then runs inline; otherwise it runs later from the setup listener.
        var purchased: Boolean? = null
        ensureConnected(activity) {
            purchased = billingClient?.queryPurchases("inapp")?.purchasesList?.any { purchase ->
                purchase.sku == skuId && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
            }
        }
        Log.d(
            TAG,
            (if (purchased == true) "Already purchased: " else "Not yet purchased or billing unavailable for: ") + skuId
        )
        // Comparing with true turns null into false, so despite the nullable return type this
        // never returns null.
        return purchased == true
    }

    fun queryPrice(activity: Activity, listener: PriceListener) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(activity.getString(R.string.disable_ads_sku_id)))
            .setType("inapp")
            .build()
        // No connection is started here: with no client nothing is queried, and on a non-OK result
        // the listener is never called. An empty result list yields an empty price.
        billingClient?.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, list: List<SkuDetails>?) {
                if (billingResult.responseCode == BillingResponseCode.OK && list != null) {
                    val price = list.firstOrNull()?.price ?: ""
                    listener.onPriceLoaded(price)
                }
            }
        })
    }

    private fun ensureConnected(activity: Activity, onConnected: () -> Unit) {
        val client = billingClient ?: createBillingClient(activity).also { billingClient = it }

        // A ready client runs the action synchronously, before ensureConnected returns.
        if (client.isReady) {
            purchaseCallback?.setBillingReady(true)
            onConnected()
            return
        }

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Only reports the state; no reconnect is attempted here, so the next public call
                // starts one.
                purchaseCallback?.setBillingReady(false)
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On any code but OK, onConnected is dropped and the caller's action never runs.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    purchaseCallback?.setBillingReady(true)
                    // Publishes current purchase state on every successful connection, before the
                    // caller's action runs.
                    refreshPurchaseState(activity)
                    onConnected()
                } else {
                    Log.e(TAG, "Connecting failed: ${billingResult.debugMessage}")
                }
            }
        })
    }

    /**
     * Evaluates to null when no PurchaseCallback has been registered.
     */
    fun refreshPurchaseState(activity: Activity): Unit? =
        // Check existing purchases
        purchaseCallback?.let { it.setPurchased(isPurchased(activity, activity.getString(R.string.disable_ads_sku_id)) ?: false) }

    private fun createBillingClient(activity: Activity): BillingClient =
        BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
                    // Runs on every update, whatever the result code, so the activity's state is
                    // re-read even after a cancelled or failed purchase.
                    refreshPurchaseState(activity)
                    if (list != null) {
                        // Only completed purchases not yet acknowledged are acknowledged; pending
                        // ones are left until a later update.
                        list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
                            .forEach { acknowledgePurchase(it) }
                        return
                    }
                }
            }).build()

    private fun querySkuDetails(activity: Activity) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList((activity as AdsActivity).disableAdsSkus)
            .setType("inapp")
            .build()

        billingClient?.querySkuDetailsAsync(
            params,
            SkuDetailsCacheListener
        )
    }

    private fun launchBillingFlow(activity: Activity, skuId: String) {
        val cachedSkuDetails = skuDetailsList
        // With no cached details a toast is shown without a log; with details cached but no entry
        // for skuId, both the log and the toast appear.
        val skuDetails = cachedSkuDetails?.firstOrNull { it.sku == skuId }
            ?: run {
                if (cachedSkuDetails != null) {
                    Log.e(TAG, "No matching SKU found for skuId=$skuId. Is getProductIdList() override missing?")
                }
                Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
                return
            }

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()

        // Launch the billing flow
        val response = billingClient?.launchBillingFlow(
            activity,
            billingFlowParams
        )

        // A null response means there was no client to launch the flow.
        if (response == null || response.responseCode != BillingResponseCode.OK) {
            Log.e(TAG, "Billing flow not launched. responseCode=${response?.debugMessage}")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
        }
    }

    private object SkuDetailsCacheListener : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(billingResult: BillingResult, list: List<SkuDetails>?) {
            if (billingResult.responseCode == BillingResponseCode.OK && list != null) {
                // A failed or empty query keeps any previously cached list.
                skuDetailsList = list
            }
        }
    }

    private object AcknowledgeListener : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            // The acknowledgement result is not used
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient?.acknowledgePurchase(params, AcknowledgeListener)
    }

    /**
     * Implemented by the activity passed to initialize; called after connecting, on disconnect and
     * on purchase updates.
     */
    interface PurchaseCallback {
        fun setPurchased(purchased: Boolean)
        fun setBillingReady(ready: Boolean)
    }

    interface PriceListener {
        fun onPriceLoaded(price: String)
    }

}
