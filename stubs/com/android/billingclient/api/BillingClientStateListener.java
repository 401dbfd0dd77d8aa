// Stand-in for Google Play Billing's BillingClientStateListener (an AAR), outside code: the billing client's connection state.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
