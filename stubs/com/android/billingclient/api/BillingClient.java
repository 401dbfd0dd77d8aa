// Stand-in for Google Play Billing's BillingClient (an AAR), outside code. No store is reached:
// the store's side is kept here, shared by every client. Its catalogue is what a run gives sell(); a
// product query returns details for the products in it and leaves the others unfetched (the project
// then fails a purchase of those itself, unavailable); a purchase flow ends without a purchase
// (USER_CANCELED) unless a test has called completeNextPurchase(), and then ends with a purchase that
// stays owned until it is consumed. Answers arrive on the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingClient {
    /** The store's purchases by token: all it has sold, and those not yet consumed. */
    private static final Map<String, Purchase> sold = new ConcurrentHashMap<>(), owned = new ConcurrentHashMap<>();
    private static final Map<String, ProductDetails> catalogue = new ConcurrentHashMap<>();
    private static final AtomicBoolean payNext = new AtomicBoolean(false);
    private static final AtomicInteger orders = new AtomicInteger(0);

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** A test's own call: the next purchase flow is paid and ends with a purchase. */
    public static void completeNextPurchase() {
        payNext.set(true);
    }

    /** A run's own call: the store sells this product at this price (e.g. "1.99", "EUR") from now on. */
    public static void sell(String productId, String title, String price, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, title, "", new ProductDetails.OneTimePurchaseOfferDetails(
                Currency.getInstance(currencyCode).getSymbol() + price, new BigDecimal(price).movePointRight(6).longValueExact(), currencyCode)));
    }

    /** Whether the store sold this product under this purchase token (as a validation server asks). */
    public static boolean isSold(String purchaseToken, String productId) {
        Purchase purchase = purchaseToken == null ? null : sold.get(purchaseToken);
        return purchase != null && purchase.getProducts().contains(productId);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        List<String> unfetched = new ArrayList<>();
        if (ready)
            for (QueryProductDetailsParams.Product product : params.products)
                if (catalogue.containsKey(product.productId))
                    details.add(catalogue.get(product.productId));
                else
                    unfetched.add(product.productId);
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        post(() -> detailsListener.onProductDetailsResponse(result, new QueryProductDetailsResult(details, unfetched)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        if (!payNext.getAndSet(false)) {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + orders.incrementAndGet())
                    .put("packageName", context.getPackageName())
                    .put("productId", params.products.get(0).details.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1);
            Purchase purchase = new Purchase(json.toString(), "");
            sold.put(purchase.getPurchaseToken(), purchase);
            owned.put(purchase.getPurchaseToken(), purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
            return result(BillingResponseCode.OK);
        } catch (Exception e) {
            return result(BillingResponseCode.ERROR);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : owned.remove(params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> consumeListener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = ready ? new ArrayList<>(owned.values()) : new ArrayList<>();
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        post(() -> purchasesListener.onQueryPurchasesResponse(result, purchases));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(code == 0 ? "" : "stand-in store: code " + code).build();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2,
                BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
                ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8, NETWORK_ERROR = 12;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
}
