package com.jalnolix.gsads.interstitial.auctions;

/**
 * Callback given the finished Auction and its winning Bid, or null when nothing won.
 */
public interface AuctionListener {
    void onAuctionFinished(Auction auction, Bid winner);
}
