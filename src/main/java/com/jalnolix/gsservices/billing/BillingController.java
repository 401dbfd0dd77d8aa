/*
 * Lifecycle contract for a billing backend: connect, start a purchase, disconnect.
 */
package com.jalnolix.gsservices.billing;

public interface BillingController {
    void connect();
    void startPurchase(BillingError pendingError);
    void disconnect();
}
