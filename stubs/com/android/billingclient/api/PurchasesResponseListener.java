// Stand-in for Google Play Billing's PurchasesResponseListener (an AAR), outside code: the owned purchases query's answer.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
