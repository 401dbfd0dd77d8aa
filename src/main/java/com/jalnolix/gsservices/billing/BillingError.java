/*
 * Failure kinds a purchase flow reports through PurchaseCallback.onPurchaseError: a rejected
 * receipt or a network failure.
 */
package com.jalnolix.gsservices.billing;

public enum BillingError {
    WRONG_RECEIPT,
    NETWORK_ERROR
}
