// Stand-in for Google Play Billing's ProductDetailsResponseListener (an AAR), outside code: a product details query's answer.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
