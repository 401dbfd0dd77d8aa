/*
 * Receives the billing client's SKU details query result, logs the result description and product
 * count, and passes both values unchanged to GSPayGoogle.HandleProductsResponse.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.List;

/**
 * {@link BillingClient} response handler listener for requesting store info {@link SkuDetailsResponseListener}
 */
class GSPayGoogleSKUDetailsResponseListener implements SkuDetailsResponseListener {
    private final GSPayGoogle mBillingGoogle;
    private final GameServices mServices;

    GSPayGoogleSKUDetailsResponseListener(final GSPayGoogle theBillingGoogle, final GameServices theServices) {
        Logger2.debug("GSPayGoogle [sku details response listener]: created");
        mBillingGoogle = theBillingGoogle;
        mServices = theServices;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult theBillingResult, List<SkuDetails> theProducts) {
        // The product list may be null; the log prints "null" for that case instead of a size.
        Logger2.debug("GSPayGoogle [sku details response listener]: onSkuDetailsResponse:" + "\nresult: " + mBillingGoogle.GetResultDesc(theBillingResult) + "\nproducts amount: " + (theProducts == null ? "null" : theProducts.size()));
        // A null list is forwarded as is, so the owning GSPayGoogle receives exactly what the
        // billing client returned.
        mBillingGoogle.HandleProductsResponse(theBillingResult, theProducts);
    }
}
