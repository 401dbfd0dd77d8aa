/*
 * Receives the result of a product details query. It logs the result and the counts of fetched and
 * unfetched products, then passes the fetched list and the result to payGoogle.onProductDetails.
 */
package com.jalnolix.gspaygoogle;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.utils.Logger2;

public class ProductDetailsListener implements ProductDetailsResponseListener {
    public final GSPayGoogle payGoogle;
    public final GameServices callback;

    public ProductDetailsListener(GSPayGoogle payGoogle, GameServices callback) {
        Logger2.info("GSPayGoogle [product details response listener]: created");
        this.payGoogle = payGoogle;
        this.callback = callback;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {

        Logger2.info("GSPayGoogle [product details response listener]: onSkuDetailsResponse:"
                + "\nresult: " + payGoogle.describeResult(billingResult)
                + "\nproducts amount: " + queryProductDetailsResult.getProductDetailsList().size()
                + "\nunfetched products amount: " + queryProductDetailsResult.getUnfetchedProductList().size());

        // Forwarded whatever the response code, so onProductDetails must check the result itself;
        // unfetched products appear only as a count in the log.
        payGoogle.onProductDetails(billingResult, queryProductDetailsResult.getProductDetailsList());
    }
}
