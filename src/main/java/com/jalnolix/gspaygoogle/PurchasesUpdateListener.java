/*
 * Passes every purchase update from the billing client to payGoogle.onPurchases, the same handler
 * the purchases query uses.
 */
package com.jalnolix.gspaygoogle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.List;

public class PurchasesUpdateListener implements PurchasesUpdatedListener
{
    public final GSPayGoogle payGoogle;

    public PurchasesUpdateListener(GSPayGoogle payGoogle)
    {
        Logger2.info("GSPayGoogle [purchases updated listener]: created");
        this.payGoogle = payGoogle;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        Logger2.info("GSPayGoogle [purchases updated listener]: onPurchasesUpdated: pass result to the manager");
        // Unlike the query listener, this passes on non-OK results and a null purchase list
        // unchanged, so onPurchases must handle both.
        payGoogle.onPurchases(billingResult, purchases);
    }

}
