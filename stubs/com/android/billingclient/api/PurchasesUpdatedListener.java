// Stand-in for Google Play Billing's PurchasesUpdatedListener (an AAR), outside code: the purchases a flow ends with (null when none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
