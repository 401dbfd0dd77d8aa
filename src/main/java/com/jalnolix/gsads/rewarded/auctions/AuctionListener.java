/*
 * Callback for the end of an auction; it receives the winning entry, or null when no bid finished.
 */
package com.jalnolix.gsads.rewarded.auctions;

public interface AuctionListener {
    void onAuctionFinished(Auction auction, BidEntry bid);
}
