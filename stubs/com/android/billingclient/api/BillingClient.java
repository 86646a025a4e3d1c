// Stand-in for Google Play Billing 3.x's BillingClient (only 4.0 and later are served here, and they have no
// Purchase.getSku). It connects and answers on the main thread like a store account that has bought
// nothing: a product is offered only after a test's own addProduct call, a launched purchase completes only
// by a test's own completePurchase call, and launchBillingFlow fails for a product the store does not offer.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;

        private BillingResponseCode() {
        }
    }

    /** Sku to price of what the store offers. */
    private static final Map<String, String> PRODUCTS = new LinkedHashMap<>();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static BillingClient flowClient;
    private static String flowSku;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (PRODUCTS.containsKey(sku)) {
                details.add(new SkuDetails(sku, PRODUCTS.get(sku)));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(ok(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        if (!PRODUCTS.containsKey(sku)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "not offered: " + sku);
        }
        flowClient = this;
        flowSku = sku;
        return ok();
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(OWNED));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }

    /** For tests: the store offers this product. */
    public static void addProduct(String sku, String price) {
        PRODUCTS.put(sku, price);
    }

    /** For tests: the user finishes the last launched flow; the purchase, in this state, is owned and reported. */
    public static Purchase completePurchase(int purchaseState) {
        Purchase purchase = new Purchase(flowSku, "token-" + OWNED.size(), purchaseState);
        OWNED.add(purchase);
        BillingClient client = flowClient;
        client.main.post(() -> client.listener.onPurchasesUpdated(ok(), new ArrayList<>(Collections.singletonList(purchase))));
        return purchase;
    }

    /** For tests: a new store account that is offered and owns nothing. */
    public static void reset() {
        PRODUCTS.clear();
        OWNED.clear();
        flowClient = null;
        flowSku = null;
    }
}
