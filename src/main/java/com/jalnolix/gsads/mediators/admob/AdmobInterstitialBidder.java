/*
 * Bids in interstitial auctions with a shared AdmobInterstitial. joinAuction polls on a background
 * task until the interstitial has loaded, it stops waiting, or the step budget runs out, then
 * reports either a fixed price from settings or a failure. setPlacement binds the AdmobMediator
 * that createAd hands to each new AdmobInterstitialAd, so it has to run before createAd.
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

public class AdmobInterstitialBidder implements InterstitialBidder {
    /**
     * Null until setPlacement finds an AdmobMediator; passed to every ad this bidder creates.
     */
    public AdmobMediator integration;

    public AdmobInterstitial interstitial;

    public AdmobInterstitialBidder(AdmobInterstitial interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public String getName() {
        return "ADMOB-I";
    }

    @Override
    public void joinAuction(final Auction auction) {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // Budget of sleeps is the max wait divided by one wait, truncated. A max of 3000
                // ms with 100 ms steps gives 30, and 250 with 100 gives 2.
                int stepCount = AdsSettings.prepareMaxWaitAdmob / AdsSettings.prepareOneWait;
                while ( !interstitial.isLoadedFlag() && stepCount > 0 ) {
                    try {
                        Thread.sleep(AdsSettings.prepareOneWait);
                    } catch (Exception x) {
                    }
                    stepCount--;
                    // Leaves early once the interstitial is no longer waiting, so a failed load is
                    // reported without spending the whole budget.
                    if ( !interstitial.isWaiting()) break;
                }
                // Checked again because the loop can end by budget, by the waiting check, or by a
                // successful load.
                if (!interstitial.isLoadedFlag()) {
                    auction.onBidFailed(AdmobInterstitialBidder.this, "Interstitial is not created (" + interstitial.getLastError() + ")");
                } else {
                    // The price is the fixed AdsSettings.bidInterstitialAdmob value, not a value
                    // from the network.
                    auction.onBidResult(AdmobInterstitialBidder.this, AdsSettings.bidInterstitialAdmob, 1);
                }
            }
        });
    }

    @Override
    public InterstitialProvider createAd(Bid bid) {
        return new AdmobInterstitialAd(integration, bid.placement, this, interstitial);
    }

    @Override
    public void setPlacement(InterstitialPlacement slot) {
        // The loop does not break, so if several AdmobMediator instances are registered the last
        // one is bound.
        for ( AdMediator mediator : slot.getGsAds().GetIntegrations() ) {
            if ( mediator instanceof AdmobMediator) {
                this.integration = (AdmobMediator)mediator;
            }
        }
        // The field is not cleared before the loop, so a mediator bound for an earlier placement
        // stays in place when this one has none.
        if ( integration == null ) {
            Logger2.error("Can't bind admob bidder to slot - no integration registered");
            return;
        }
        Logger2.debug("AdmobBidderInterstitial binded to slot");
    }

    @Override
    public void notifyBidStatus(BidStatus bidStatus) {

    }

    @Override
    public void onAuctionWon() {

    }
}
