package com.jalnolix.gsads.rewarded;

import com.jalnolix.gsads.rewarded.auctions.Auction;
import com.jalnolix.gsads.rewarded.auctions.BidEntry;

/**
 * One ad network's side of a rewarded auction within a waterfall.
 */
public interface RewardedAdapter {
    enum BidFailureReason {
        NO_BID,
        BID_TIMEOUT,
        NOT_HIGHEST_BID,
        INVALID_BID,
    }

    /**
     * A name of adapter.
     */
    String getName();

    /**
     * Id of the adapter.
     */
    String getId();

    // creates a bid for the given auction entry
    RewardedInstance createBid(BidEntry entry);

    /**
     * Gives the reason this adapter's bid did not win.
     */
    void reportBidFailure(BidFailureReason reason);

    /**
     * RewardedWaterfall.addAdapter calls this when the adapter is added.
     */
    void setRequest(RewardedWaterfall request);

    public void setAuctionListener(Auction auction);
    void show();
}
