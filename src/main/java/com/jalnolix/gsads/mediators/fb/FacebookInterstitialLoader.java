/*
 * Acts as the interstitial auction bidder for the Facebook mediator. setPlacement finds that
 * mediator among the slot's registered integrations, and joinAuction offers a fixed bid taken from
 * AdsSettings. createAd turns a won bid into an InterstitialDisplayer tied to the same mediator.
 * setPlacement must run first, or createAd passes a null mediator on.
 */
package com.jalnolix.gsads.mediators.fb;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.jalnolix.gsads.interstitial.auctions.Auction;
import com.jalnolix.gsads.interstitial.auctions.Bid;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Logger2;

public class FacebookInterstitialLoader implements InterstitialBidder {

    public FacebookMediator integration;

    @Override
    public String getName() {
        return "FB-I";
    }

    @Override
    public void setPlacement(InterstitialPlacement slot) {
        // When several FacebookMediator instances are registered, the last one in iteration order
        // is kept.
        for (AdMediator integration : slot.getGsAds().GetIntegrations()) {
            if (integration instanceof FacebookMediator) {
                this.integration = (FacebookMediator) integration;
            }
        }
        if (integration==null) {
            Logger2.warning("Can't bind fb bidder to slot - no integration registered");
            return;
        }
        Logger2.debug("FBBidder binded to slot");
    }

    @Override
    public void notifyBidStatus(BidStatus status) {

    }

    @Override
    public void joinAuction(final Auction auction) {
        BackgroundTask task = new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // Unlike the native loader, this runnable does not check integration, so a bid is
                // offered even when setPlacement found no mediator.
                auction.onBidResult(FacebookInterstitialLoader.this,AdsSettings.bidInterstitialFb,1);
            }
        });
    }

    @Override
    public InterstitialProvider createAd(Bid bid) {
        return new InterstitialDisplayer(this.integration,bid.placement,this);
    }

    @Override
    public void onAuctionWon() {

    }
}
