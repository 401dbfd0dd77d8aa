/*
 * Wraps a shared AdmobInterstitial as an InterstitialProvider for one placement. load passes the
 * whole display to AdmobMediator.showInterstitial, show does nothing, and initialize reports
 * success at once. The ad unit id is the placement's name, and the network name is the
 * interstitial's AdMob unit id.
 */
package com.jalnolix.gsads.mediators.admob;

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

import java.util.LinkedList;
import java.util.List;

public class AdmobInterstitialAd implements InterstitialProvider {
    public AdmobMediator integration;
    public InterstitialPlacement slot;
    public InterstitialBidder bidder;
    public List<View> views;

    /**
     * Interstitial shared with the bidder that created this provider.
     */
    public AdmobInterstitial interstitial;

    public AdmobInterstitialAd(AdmobMediator integration, InterstitialPlacement slot, InterstitialBidder bidder, AdmobInterstitial interstitial) {
        this.interstitial = interstitial;
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
        this.views = new LinkedList<>();
    }

    @Override
    public InterstitialPlacement getPlacement() {
        return slot;
    }

    @Override
    public String getAdUnitId() {
        // Uses the placement name as the ad unit id; the AdMob unit id is returned by
        // getNetworkName instead.
        return slot.getName();
    }

    @Override
    public String getNetworkName() {
        return interstitial.getInterstitialAdUnitId();
    }

    @Override
    public InterstitialBidder getBidder() {
        return bidder;
    }

    @Override
    public boolean isExpired() {
        // Never reports expiry, and isNative below is false for this full-screen ad.
        return false;
    }

    @Override
    public boolean isNative() {
        return false;
    }

    @Override
    public void load(GSAds listener, Activity activity, InterstitialListener interstitialListener) {
        // Display is started here, with this provider and its interstitial passed to the mediator
        // along with the caller's listener.
        integration.showInterstitial(listener, activity, interstitialListener, this, interstitial);
    }

    /**
     * Does nothing; this provider is displayed through load.
     */
    @Override
    public void show(GSAds gsAds, Activity activity, InterstitialListener interstitialListener, ViewGroup rootContainer, ViewGroup modalContainer, ViewGroup adContainer, List<View> views) {

    }

    @Override
    public void initialize(Context context, AdLoadCallback callback) {
        // Reports loaded with no network work; AdmobInterstitialBidder only bids after the
        // interstitial's loaded flag is set.
        callback.onLoaded();
    }
}
