/*
 * Holds one adapter's reply in an Auction: its status, bid amount, the adapter's result object and
 * the waterfall it bid for. Failed and timed-out entries that Auction creates carry amount 0, and
 * only FINISHED entries can win.
 */
package com.jalnolix.gsads.rewarded.auctions;

import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;

public class BidEntry {
    public enum BidStatus {
        WAITING,
        FINISHED,
        FAILED,
        TIMEOUT
    }

    public int amount;
    public Object result;
    public BidStatus status;
    public RewardedWaterfall request;
    public RewardedAdapter bidder;

    public BidEntry(RewardedAdapter bidder, RewardedWaterfall request,
                    int amount, Object result, BidStatus status) {
        this.request = request;
        this.result = result;
        this.bidder = bidder;
        this.amount = amount;
        this.status = status;
    }
}
