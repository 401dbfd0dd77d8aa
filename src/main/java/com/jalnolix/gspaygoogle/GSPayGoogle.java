/*
 * Bridges PaymentManager to the Play Billing client. Product queries fill the products map from
 * the store's answer. PurchaseImpl launches the flow, and onPurchases receives its outcome and any
 * purchases reported later. Each completed purchase is sent for server validation, and
 * PurchaseController then either delivers and consumes it, consumes it as a duplicate, or refuses
 * it. The receipts database moves each token through RECEIVED/VALIDATION_RETRY, VALIDATED,
 * DELIVERED and CONSUMED, so a purchase the store reports again is consumed without a second
 * delivery.
 */
package com.jalnolix.gspaygoogle;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.billing.BillingController;
import com.jalnolix.gsservices.billing.BillingError;
import com.jalnolix.gsservices.billing.PaymentManager;
import com.jalnolix.gsservices.billing.PurchaseError;
import com.jalnolix.gsservices.billing.PurchaseStatus;
import com.jalnolix.gsservices.utils.DelayedTask;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Payments over Google Play Billing: keeps the billing client connected (BillingStateListener),
 * queries product details, launches purchase flows, and has each purchase the store reports
 * validated by the server, delivered once and consumed, its status kept in the receipts database.
 * The purchase token is the receipt id. PaymentManager's constructor calls initImpl before this
 * class's field initializers would run, so the fields set there have none.
 */
public class GSPayGoogle extends PaymentManager {
    public BillingClient billingClient;
    public BillingStateListener stateListener;
    public ProductDetailsListener productDetailsListener;
    public PurchaseConsumeListener consumeListener;
    /**
     * Product details by product id. Entries are only ever added or replaced; a ConcurrentHashMap
     * lets billing callbacks write while getters read.
     */
    public Map<String, ProductDetails> products;
    public boolean sandbox;

    public GSPayGoogle(GameServices sdk) {
        super(sdk);
    }

    @Override
    public String GetName() {
        return mImplNameGoogle;
    }

    @Override
    public String GetVersion() {
        return "8.0.0";
    }

    @Override
    public boolean IsSandbox() {
        return sandbox;
    }

    @Override
    public void SetSandbox(boolean handleconsumables, boolean handleactive) {
        // Only the first flag is kept; handleactive is not stored.
        sandbox = handleconsumables;
    }

    @Override
    public void initImpl() {
        products = new ConcurrentHashMap<>();
        productDetailsListener = new ProductDetailsListener(this, mSDK);
        consumeListener = new PurchaseConsumeListener(this);
        // The client must exist before updateConnection starts connecting it.
        billingClient = BillingClient.newBuilder(mSDK.context)
                .setListener(new PurchasesUpdateListener(this))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        stateListener = new BillingStateListener(this);
        stateListener.updateConnection();
    }

    @Override
    public boolean IsReady() {
        // Ready needs both the base manager and a connected billing client.
        return super.IsReady() && stateListener.isReady();
    }

    @Override
    public String GetUnreadyReason() {
        // When the base is ready but this is not, the billing connection state is the reason;
        // otherwise the base gives it.
        return mReady.get() && !IsReady() ? stateListener.getStateDescription() : super.GetUnreadyReason();
    }

    /** The receipts are kept under the game's user. */
    @Override
    public String GetUserID() {
        return mSDK.getDataStore().getUserId();
    }

    /** On connection the purchases the store still holds unconsumed are handled again. */
    public void onReadyChanged() {
        onReadinessChanged();
        // A lost connection only updates readiness; purchases are queried again on each reconnect.
        if (stateListener.isReady())
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener2(this));
    }

    public String describeResult(BillingResult result) {
        // Response code 1 with debug message "x" gives "code 1 (x)".
        return "code " + result.getResponseCode() + " (" + result.getDebugMessage() + ")";
    }

    public PurchaseError toPurchaseError(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED: return PurchaseError.CANCELLED;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return PurchaseError.ALREADY_OWNED;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return PurchaseError.NOT_OWNED;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return PurchaseError.UNAVAILABLE_SKU;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return PurchaseError.DISABLED;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return PurchaseError.DEVELOPER;
            case BillingClient.BillingResponseCode.ERROR: return PurchaseError.FAILED;
            // Disconnection, an unavailable service and network errors all map to NETWORK.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return PurchaseError.NETWORK;
            // Any code not listed here, including OK, maps to UNKNOWN.
            default: return PurchaseError.UNKNOWN;
        }
    }

    @Override
    public boolean QueryRegisteredProductsImpl() {
        return queryProducts(getRegisteredSkus());
    }

    @Override
    public boolean QueryProductImpl(String sku) {
        return queryProducts(Collections.singleton(sku));
    }

    public boolean queryProducts(Set<String> skus) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String sku : skus)
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        // The answer arrives later through productDetailsListener; true only means the query was
        // sent.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                productDetailsListener);
        return true;
    }

    public void onProductDetails(BillingResult result, List<ProductDetails> details) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // A failed answer reports every registered SKU as failed, even when the query asked
            // for one SKU.
            onQueryProductsFailed(toPurchaseError(result), describeResult(result), getRegisteredSkus());
            return;
        }
        Set<String> available = new HashSet<>();
        for (ProductDetails item : details) {
            // A product missing from a later answer keeps the details from an earlier one.
            products.put(item.getProductId(), item);
            available.add(item.getProductId());
        }
        // Only ids the store returned are in available; requested SKUs it left out are not.
        onQueryProductsFinished(available, true);
    }

    @Override
    public void prepareCachedProducts() {
        Logger2.info("GSPayGoogle [main]: PrepareCachedProducts: no product cache");
    }

    @Override
    public Set<String> getCachedSkus() {
        // A copy, so callers cannot change the map.
        return new HashSet<>(products.keySet());
    }

    @Override
    public boolean IsAvailable(String productSku) {
        return products.containsKey(productSku);
    }

    @NonNull
    @Override
    public String GetTitle(String productSku) {
        ProductDetails item = products.get(productSku);
        return item == null ? "" : item.getTitle();
    }

    @NonNull
    @Override
    public String GetDescription(String productSku) {
        ProductDetails item = products.get(productSku);
        return item == null ? "" : item.getDescription();
    }

    public ProductDetails.OneTimePurchaseOfferDetails offer(String productSku) {
        ProductDetails item = products.get(productSku);
        return item == null ? null : item.getOneTimePurchaseOfferDetails();
    }

    @NonNull
    @Override
    public String GetPriceAsString(String productSku) {
        // 990000 micros gives 0.99 and "0.99"; String.format uses the default locale, so the
        // separator can be a comma.
        return offer(productSku) == null ? "" : String.format("%.2f", GetPriceAsDouble(productSku));
    }

    @Override
    public double GetPriceAsDouble(String productSku) {
        return offer(productSku) == null ? 0 : offer(productSku).getPriceAmountMicros() / 1e6;
    }

    @NonNull
    @Override
    public String GetCurrencyCode(String productSku) {
        return offer(productSku) == null ? "" : offer(productSku).getPriceCurrencyCode();
    }

    @NonNull
    @Override
    public String GetCurrencyUnit(String productSku) {
        // The symbol for the code, e.g. "USD", depends on the default locale: "$" in some locales,
        // "US$" in others.
        return offer(productSku) == null ? "" : Currency.getInstance(GetCurrencyCode(productSku)).getSymbol();
    }

    @NonNull
    @Override
    public String GetPriceWithCurrency(String productSku) {
        return offer(productSku) == null ? "" : offer(productSku).getFormattedPrice();
    }

    @Override
    public void PurchaseImpl(String productSKU) {
        // A fresh random id tags this attempt before the flow launches.
        onRequestIdSet(UUID.randomUUID().toString());
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(products.get(productSKU)).build())).build();
        BillingResult result = billingClient.launchBillingFlow(mSDK.activity, params);
        // Only a failure to launch is reported here; the flow's own outcome arrives in
        // onPurchases.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            onPurchaseFailed(toPurchaseError(result), productSKU, "", mQueriedRequestID, describeResult(result));
    }

    /** A flow that ends without purchases fails the last purchase request. */
    public void onPurchases(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases)
                onPurchase(purchase);
            return;
        }
        // The failed result names no purchase, so the SKU and request id are taken from the
        // database's last saved entry.
        onPurchaseFailed(toPurchaseError(result), mPurchaseDatabase.getLastSavedSku(), "",
                mPurchaseDatabase.getLastSavedRequestId(), describeResult(result));
    }

    public void onPurchase(Purchase purchase) {
        // Only PURCHASED purchases go on; pending ones are skipped until the store reports them
        // again.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Logger2.info("GSPayGoogle [main]: OnPurchase: pending, handled once purchased: " + purchase.getOrderId());
            return;
        }
        // Only the first product is read, matching the one-product flows PurchaseImpl launches.
        String sku = purchase.getProducts().get(0);
        // The request id is known only when the SKU matches the last saved one; a purchase for
        // another SKU, e.g. one found again on reconnect, gets "unknown".
        String requestID = sku.equals(mPurchaseDatabase.getLastSavedSku()) ? mPurchaseDatabase.getLastSavedRequestId() : "unknown";
        // The purchase token is passed as the receipt; the validation outcome reaches
        // PurchaseController's connect, disconnect or startPurchase.
        validatePurchaseIfNeeded(sku, purchase.getPurchaseToken(), GetUserID(), purchase.getOriginalJson(), "gp",
                new PurchaseController(purchase, sku, requestID), requestID);
    }

    /** The status moves DELIVERED -> CONSUMED here; PurchaseConsumeListener checks it when the store answers. */
    public void consume(Purchase purchase) {
        String token = purchase.getPurchaseToken();
        // The token is registered as both keys, so the consume answer can be matched back to its
        // receipt.
        consumeListener.addReceipt(token, token);
        // Marked CONSUMED before the request is sent, so the listener can check the status when
        // the store answers.
        mPurchaseDatabase.updatePurchaseStatus(token, PurchaseStatus.DELIVERED, PurchaseStatus.CONSUMED);
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), consumeListener);
    }

    /** The validation's outcome for one purchase, acted on the main thread. */
    public class PurchaseController implements BillingController {
        public final Purchase purchase;
        /**
         * receipt is the purchase token, the key used in the receipts database.
         */
        public final String sku, receipt, requestID;

        public PurchaseController(Purchase purchase, String sku, String requestID) {
            this.purchase = purchase;
            this.sku = sku;
            this.receipt = purchase.getPurchaseToken();
            this.requestID = requestID;
        }

        /** Validated (or validation skipped): delivered unless the receipts database has it delivered. */
        @Override
        public void connect() {
            new DelayedTask(() -> {
                PurchaseStatus status = GetPurchaseStatusWithReceipt(receipt, GetUserID());
                // Only RECEIVED or VALIDATION_RETRY leads to delivery; a receipt already DELIVERED
                // skips it, so a repeated report is not delivered twice.
                if (status == PurchaseStatus.RECEIVED || status == PurchaseStatus.VALIDATION_RETRY) {
                    mPurchaseDatabase.updatePurchaseStatus(receipt, status, PurchaseStatus.VALIDATED);
                    onPurchaseSucceeded(sku, purchase.getQuantity(), receipt, requestID, purchase.getOriginalJson());
                    // VALIDATED, then delivery, then DELIVERED: the status records that the game
                    // was told.
                    mPurchaseDatabase.updatePurchaseStatus(receipt, PurchaseStatus.VALIDATED, PurchaseStatus.DELIVERED);
                }
                // Consumed whether or not it was delivered just now, so the store can sell the
                // product again.
                consume(purchase);
            });
        }

        /** DUPLICATE: the server has had this receipt before, so it is not delivered again. */
        @Override
        public void disconnect() {
            new DelayedTask(() -> {
                onPurchaseFailed(PurchaseError.ALREADY_CONSUMED, sku, receipt, requestID, "validation: DUPLICATE");
                // A duplicate is consumed too, though not delivered.
                consume(purchase);
            });
        }

        /** FAIL: the receipt is refused and never delivered. */
        @Override
        public void startPurchase(BillingError pendingError) {
            new DelayedTask(() -> {
                // Marked UNAVAILABLE and, unlike the other two outcomes, not consumed.
                mPurchaseDatabase.updatePurchaseStatus(receipt, null, PurchaseStatus.UNAVAILABLE);
                onPurchaseFailed(PurchaseError.VERIFICATION_FAILED, sku, receipt, requestID, "validation: " + pendingError);
            });
        }
    }
}
