// Stand-in for Tune's MATEvent (an AAR here), outside code: an event with its attributes.
package com.mobileapptracker;

import java.util.List;

public class MATEvent {
    private final String name;
    private List<MATEventItem> items;
    private double revenue;
    private String currencyCode;
    private String advertiserRefId;
    private String receipt;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withEventItems(List<MATEventItem> items) {
        this.items = items;
        return this;
    }

    public MATEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public MATEvent withAdvertiserRefId(String advertiserRefId) {
        this.advertiserRefId = advertiserRefId;
        return this;
    }

    /**
     * Joins both with a slash for the log; Tune's MATEvent keeps data and signature apart.
     */
    public MATEvent withReceipt(String receiptData, String receiptSignature) {
        this.receipt = receiptData + "/" + receiptSignature;
        return this;
    }

    @Override
    public String toString() {
        return name + " " + revenue + " " + currencyCode + " ref " + advertiserRefId + " items " + items
                + " receipt " + receipt;
    }
}
