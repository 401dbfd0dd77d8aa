/*
 * Names a placement and holds the bidders that compete for it; Auction reads this list both to
 * invite bidders and to tell when every bidder has answered.
 */
package com.jalnolix.gsads.interstitial;

import com.jalnolix.gsads.GSAds;

import java.util.LinkedList;
import java.util.List;

public class InterstitialPlacement {
    public GSAds gsAds;
    public List<InterstitialBidder> bidders;
    public String name;
    public InterstitialPlacement(GSAds gsAds, String name) {
        this.gsAds = gsAds;
        this.name = name;
        bidders = new LinkedList<>();
    }

    /**
     * Also links the bidder back to this placement, and returns the placement so calls can be
     * chained.
     */
    public InterstitialPlacement addBidder(InterstitialBidder bidder) {
        bidders.add(bidder);
        bidder.setPlacement(this);
        return this;
    }

    public GSAds getGsAds() {
        return gsAds;
    }

    public List<InterstitialBidder> getBidders() {
        return bidders;
    }

    /**
     * Joins the names with a trailing comma, so bidders A and B give "A,B," and no bidders give an
     * empty string.
     */
    public String getBidderNames() {
        String bids = "";
        for (var bidder : bidders) {
            bids += bidder.getName() + ",";
        }
        return bids;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
