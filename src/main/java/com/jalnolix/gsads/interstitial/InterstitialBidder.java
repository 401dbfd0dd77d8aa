/*
 * Contract for an auction participant. It joins an Auction and is told either that it won or which
 * BidStatus it lost with. It also builds an InterstitialProvider from a Bid and is linked to a
 * placement when added to one.
 */
package com.jalnolix.gsads.interstitial;

import com.jalnolix.gsads.interstitial.auctions.Auction;
import com.jalnolix.gsads.interstitial.auctions.Bid;

public interface InterstitialBidder {
    enum BidStatus {
        NO_BID,
        BID_TIMEOUT,
        NOT_HIGHEST_BID,
        INVALID_BID
    }

    void joinAuction(Auction auction);
    void notifyBidStatus(BidStatus status);
    void setPlacement(InterstitialPlacement placement);
    void onAuctionWon();
    String getName();
    InterstitialProvider createAd(Bid bid);
}
