// Stand-in for Google Play Billing's ProductDetails (an AAR), outside code: a one-time product as
// the store lists it.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId, title, description;
    private final OneTimePurchaseOfferDetails offer;

    /**
     * Built from separate fields here, whereas the library builds ProductDetails by parsing the
     * store's JSON string.
     */
    ProductDetails(String productId, String title, String description, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offer = offer;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice, currencyCode;
        private final long priceMicros;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceMicros, String currencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }
    }
}
