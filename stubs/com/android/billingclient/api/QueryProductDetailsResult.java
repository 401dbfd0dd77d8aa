// Stand-in for Google Play Billing's QueryProductDetailsResult (an AAR), outside code: the details
// found and the products the store has none for (here their ids).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetails;
    private final List<String> unfetched;

    QueryProductDetailsResult(List<ProductDetails> productDetails, List<String> unfetched) {
        this.productDetails = productDetails;
        this.unfetched = unfetched;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetails;
    }

    public List<String> getUnfetchedProductList() {
        return unfetched;
    }
}
