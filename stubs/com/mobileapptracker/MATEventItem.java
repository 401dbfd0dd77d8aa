// Stand-in for Tune's MATEventItem (an AAR here), outside code: one item of an event.
package com.mobileapptracker;

public class MATEventItem {
    private final String name;
    private int quantity;
    private double unitPrice;
    private double revenue;

    public MATEventItem(String name) {
        this.name = name;
    }

    public MATEventItem withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public MATEventItem withUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
        return this;
    }

    public MATEventItem withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    @Override
    public String toString() {
        return quantity + " x " + name + " at " + unitPrice + " = " + revenue;
    }
}
