/*
 * Represents a Facebook interstitial won in the auction and hands all its ad work to the bound
 * FacebookMediator. initialize asks the mediator to load the interstitial, and load asks it to
 * show one, while the view-based show does nothing for this format. It reports itself as
 * non-native and never expired, and its ad unit is the mediator's interstitial placement id.
 */
package com.jalnolix.gsads.mediators.fb;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.InterstitialProvider;

import java.util.List;

public class InterstitialDisplayer implements InterstitialProvider {
    public FacebookMediator integration;
    public InterstitialPlacement slot;
    public InterstitialBidder bidder;

    public InterstitialDisplayer(FacebookMediator integration, InterstitialPlacement slot, InterstitialBidder bidder){
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
    }

    @Override
    public InterstitialPlacement getPlacement() {
        return slot;
    }

    @Override
    public String getNetworkName() {
        // The network name is the placement slot's name, not a fixed network label.
        return slot.getName();
    }

    @Override
    public String getAdUnitId() {
        return integration.getInterstitialPlacementId();
    }

    @Override
    public InterstitialBidder getBidder() {
        return bidder;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isNative() {
        return false;
    }

    @Override
    public void load(GSAds gsAds, Activity activity, InterstitialListener callback) {
        // This entry point presents the ad through the mediator's showInterstitial, with this
        // provider as the last argument.
        integration.showInterstitial(gsAds,activity,callback,this);
    }

    @Override
    public void show(GSAds gsAds, Activity activity, InterstitialListener callback, ViewGroup adContainerView, ViewGroup iconView, ViewGroup mediaView, List<View> list) {

    }

    @Override
    public void initialize(Context context, AdLoadCallback callback) {
        integration.loadInterstitial(this,context,callback);
    }

}
