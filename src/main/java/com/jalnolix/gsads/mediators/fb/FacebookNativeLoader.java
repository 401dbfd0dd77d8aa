/*
 * Bids for the native ad format on behalf of the Facebook mediator inside the interstitial auction
 * system. setPlacement binds the mediator from the slot's integrations. joinAuction waits briefly
 * for the mediator to report a native ad ready, then either bids the configured
 * AdsSettings.bidNativeFb or fails the bid. createAd wraps the winner in a NativeAdHolder.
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

public class FacebookNativeLoader implements InterstitialBidder {

    public FacebookMediator integration;

    @Override
    public String getName() {
        return "FB-N";
    }

    @Override
    public void setPlacement(InterstitialPlacement slot) {
        // The last FacebookMediator found wins; if none is registered, the field keeps its earlier
        // value.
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
                int initiationRetries;
                // Checked inside the task, so a loader whose setPlacement found no mediator fails
                // its bid with a message instead of throwing.
                if (integration == null) {
                    auction.onBidFailed(FacebookNativeLoader.this,"No integration registered");
                    return;
                }
                //wait up to ten times 100 ms for the native ad to be created
                for (initiationRetries = 10; !integration.isNativeReady() && initiationRetries > 0; initiationRetries--) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                // Re-checked after the loop, because both the counter reaching zero and readiness
                // end it.
                if (!integration.isNativeReady()) {
                    auction.onBidFailed(FacebookNativeLoader.this,"Native is not created");
                    return;
                }
                auction.onBidResult(FacebookNativeLoader.this, AdsSettings.bidNativeFb, 1);
            }
        });
    }

    @Override
    public InterstitialProvider createAd(Bid bid) {
        return new NativeAdHolder(this.integration,bid.placement,this);
    }

    @Override
    public void onAuctionWon() {
    }

}
