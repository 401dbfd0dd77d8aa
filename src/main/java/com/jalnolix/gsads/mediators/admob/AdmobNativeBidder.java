/*
 * Bids in interstitial auctions with the native ad held by AdmobMediator. joinAuction polls
 * isNativeAdReady on a background task up to 10 times, 100 ms apart, then reports the fixed native
 * price or a failure. setPlacement binds the mediator, which joinAuction and createAd both read,
 * so it must come first.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.jalnolix.gsads.interstitial.auctions.Auction;
import com.jalnolix.gsads.interstitial.auctions.Bid;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Logger2;

public class AdmobNativeBidder implements InterstitialBidder {
    public AdmobMediator integration;

    /**
     * Leaves integration null until setPlacement binds it.
     */
    public AdmobNativeBidder() {

    }

    @Override
    public String getName() {
        return "ADMOB-N";
    }

    @Override
    public void joinAuction(final Auction auction) {
        new BackgroundTask (new Runnable() {
            @Override
            public void run() {
                // At most 10 sleeps of 100 ms, about one second. Unlike the interstitial bidder,
                // there is no early exit other than readiness.
                int waitCount = 10;
                while ( !integration.isNativeAdReady() && waitCount > 0 ) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception x) {}
                    waitCount--;
                }
                // Fails when the native ad is still not ready after the wait.
                if ( !integration.isNativeAdReady() ) {
                    auction.onBidFailed(AdmobNativeBidder.this, "Native is not created");
                }
                else {
                    // Fixed price from AdsSettings.bidNativeAdmob.
                    auction.onBidResult(AdmobNativeBidder.this, AdsSettings.bidNativeAdmob, 1);
                }
            }
        });
    }

    @Override
    public InterstitialProvider createAd(Bid bid) {
        return new AdmobNativeAd(integration, bid.placement, this);
    }

    @Override
    public void setPlacement(InterstitialPlacement slot) {
        // Does not break, so the last registered AdmobMediator is bound.
        for ( AdMediator mediator : slot.getGsAds().GetIntegrations() ) {
            if ( mediator instanceof AdmobMediator) {
                this.integration = (AdmobMediator)mediator;
            }
        }
        // An earlier binding is kept when this placement has no AdmobMediator, because the field
        // is not cleared first.
        if ( integration == null ) {
            Logger2.error("Can't bind admob bidder to slot - no integration registered");
            return;
        }
        Logger2.debug("AdmobBidderNative binded to slot");
    }

    @Override
    public void notifyBidStatus(BidStatus bidStatus) {

    }

    @Override
    public void onAuctionWon() {

    }
}
