/*
 * One bidder's answer in an auction. Amount and opaque data come from onBidResult, while failed
 * and timed-out entries carry amount 0 and a status saying why. Failed entries have null data and
 * timed-out ones an empty string.
 */
package com.jalnolix.gsads.interstitial.auctions;

import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;

public class Bid {
    public enum BidStatus {
        WAITING,
        FINISHED,
        FAILED,
        TIMEOUT
    }

    public InterstitialBidder bidder;
    public int amount;
    public Object data;
    public InterstitialPlacement placement;
    public BidStatus status;

    public Bid (InterstitialBidder bidder, InterstitialPlacement placement, int amount, Object data, BidStatus status) {
        this.placement = placement;
        this.data = data;
        this.bidder = bidder;
        this.amount = amount;
        this.status = status;
    }
}
