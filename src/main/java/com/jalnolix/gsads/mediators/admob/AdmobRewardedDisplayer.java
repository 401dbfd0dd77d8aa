/*
 * Shows an AdMob rewarded ad that won an auction. load only checks whether the mediator's rewarded
 * ad is ready. show records a win on the bidder, then passes display to
 * AdmobMediator.showRewarded, keeping the callback and GSAds so a thrown error can be reported.
 * The constructor casts its adapter to AdmobRewardedBidder, so it needs that type or the cast
 * throws ClassCastException.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsservices.utils.Logger2;

public class AdmobRewardedDisplayer implements RewardedInstance {
    public RewardedWaterfall slot;
    public RewardedCallback callback;
    public GSAds ads;
    public AdmobRewardedBidder bidder;
    public AdmobMediator integration;

    public AdmobRewardedDisplayer(AdmobMediator integration, RewardedWaterfall slot, RewardedAdapter bidder) {
        this.integration = integration;
        this.slot = slot;
        // Cast so that show can call recordWin and getAdapter can return the AdMob bidder.
        this.bidder = (AdmobRewardedBidder)bidder;
    }

    @Override
    public RewardedWaterfall getRequest() {
        return slot;
    }

    @Override
    public void load(Context context, AdLoadCallback callback) {
        // Makes no request; the result depends only on readiness at the time of the call.
        if ( integration.isRewardedReady() ){
            callback.onLoaded();
        }
        else {
            callback.onFailed("Video is not prepared for displayer");
        }
    }

    @Override
    public void show(GSAds gsAds, Activity activity, RewardedCallback callback) {
        try {
            // The win is recorded before the display attempt, so it counts even if showRewarded
            // then throws.
            bidder.recordWin(activity);
            // Stored before display so the catch block can report through them.
            this.callback = callback;
            this.ads = gsAds;
            integration.showRewarded(activity, callback, this);

        }
        catch (Exception x) {
            Logger2.debug("Failed to show vungle: " + x.getMessage());
            // On failure, the callback is told first, then GSAds is told the displayer finished
            // with both flags false.
            this.callback.onFailed(x.getMessage());
            this.ads.DisplayerFinished(this, false, false);
        }
    }

    @Override
    public boolean isExpired() {
        // Never expires; readiness is reported through load.
        return false;
    }


    @Override
    public RewardedAdapter getAdapter() {
        return bidder;
    }

    @Override
    public String getAdUnitId() {
        // Ad unit and placement ids are empty here; getNetworkName returns the mediator's ad unit
        // id instead.
        return "";
    }

    @Override
    public String getPlacementId() {
        return "";
    }

    @Override
    public String getNetworkName() {
        return integration.getAdUnitId();
    }

    /**
     * Activity results are ignored by this displayer.
     */
    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
