/*
 * Results a billing backend reports back: queried SKUs, consume failures and purchase outcomes.
 * Only onBillingReady is optional, with an empty default.
 */
package com.jalnolix.gsservices.billing;

import java.util.Set;

public interface BillingListener {
    void onSkusQueried(Set<String> skusQueried);
    void onConsumeFailed(PurchaseError error, String sku, Set<String> skus);
    void onPurchaseFailed(PurchaseError error, String sku, String receipt, String requestId, String payload, String rawData);
    void onPurchaseSucceeded(String sku, int quantity, String receipt, String payload, String requestId, String rawData);
    default void onBillingReady(boolean isReady){}
}
