/*
 * Receives the result of a query for owned purchases and logs the code and the number of
 * purchases. It passes the list to payGoogle.onPurchases only when the code is OK.
 */
package com.jalnolix.gspaygoogle;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.List;

public class PurchasesResponseListener2 implements PurchasesResponseListener {

    public final GSPayGoogle payGoogle;

    public PurchasesResponseListener2(GSPayGoogle payGoogle)
    {
        Logger2.info("GSPayGoogle [purchases response listener]: created");
        this.payGoogle = payGoogle;
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {

        Logger2.info("GSPayGoogle [purchases response listener]: onQueryPurchasesResponse:"
                + "\nresult: " + payGoogle.describeResult(billingResult)
                + "\npurchases amount: " + purchases.size());

        // A non-OK result is only logged, so onPurchases never sees a failed query from this
        // listener.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            payGoogle.onPurchases(billingResult, purchases);
        }
    }
}
