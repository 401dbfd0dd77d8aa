// Stand-in for AWS Mobile Analytics' monetization event builder (an AAR), outside code: builds
// the "_monetization.purchase" event of a product, price and quantity.
package com.amazonaws.mobileconnectors.amazonmobileanalytics.monetization;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;

public class AmazonMonetizationEventBuilder {
    private final EventClient client;
    private String productId;
    private String formattedItemPrice;
    private Double quantity;

    private AmazonMonetizationEventBuilder(EventClient client) {
        this.client = client;
    }

    public static AmazonMonetizationEventBuilder create(EventClient client) {
        return new AmazonMonetizationEventBuilder(client);
    }

    public AmazonMonetizationEventBuilder withProductId(String id) {
        productId = id;
        return this;
    }

    public AmazonMonetizationEventBuilder withFormattedItemPrice(String price) {
        formattedItemPrice = price;
        return this;
    }

    public AmazonMonetizationEventBuilder withQuantity(Double count) {
        quantity = count;
        return this;
    }

    /**
     * Builds the event even when the product id, price or quantity is unset, where the library's
     * build returns null for such an event.
     */
    public AnalyticsEvent build() {
        return client.createEvent("_monetization.purchase").withAttribute("_product_id", productId)
                .withAttribute("_item_price_formatted", formattedItemPrice).withMetric("_quantity", quantity)
                .withAttribute("_store", "Amazon");
    }
}
