/*
 * Receives the outcome of a purchase: success, failure with a BillingError, and a separate
 * finished signal.
 */
package com.jalnolix.gsservices.billing;

public interface PurchaseCallback {
    void onPurchaseSuccess();
    void onPurchaseError(BillingError err);
    void onPurchaseFinished();
}
