// Stand-in for Google Play Billing's BillingClient, which no registry here serves. It connects at
// once, gives details for every product id asked, and owns nothing: a launched purchase flow stays
// open and completes no purchase. Only a test's own call to purchaseForTest buys a product.
// Callbacks come on the main looper, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> launchedProductIds = new ArrayList<>();
    private static PurchasesUpdatedListener openFlowListener;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        // Every id gets details, unlike the real client, which returns only products set up in
        // Play.
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        main.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener purchasesListener) {
        // Product type is ignored here; the real client filters by it.
        List<Purchase> purchases = new ArrayList<>(owned);
        main.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            launchedProductIds.add(item.productDetails.getProductId());
        }
        // No purchase screen opens, unlike the real client.
        openFlowListener = listener;
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    /** The product ids of every purchase flow launched since the last reset. */
    public static List<String> launchedProductIdsForTest() {
        return launchedProductIds;
    }

    /**
     * A test's own purchase: the product becomes owned, and an open purchase flow, if any,
     * completes with it.
     */
    public static Purchase purchaseForTest(String productId) {
        Purchase purchase = new Purchase(productId, "token-" + (owned.size() + 1));
        owned.add(purchase);
        PurchasesUpdatedListener flow = openFlowListener;
        openFlowListener = null;
        if (flow != null) {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            new Handler(Looper.getMainLooper()).post(
                    () -> flow.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        }
        return purchase;
    }

    /** Forgets every purchase and flow, as a new account would have. */
    public static void resetForTest() {
        owned.clear();
        launchedProductIds.clear();
        openFlowListener = null;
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
}
