/*
 * Represents a Facebook native ad won in the interstitial auction and hands its work to the bound
 * FacebookMediator. initialize asks the mediator to load the native ad into this holder. show asks
 * the mediator to register the caller's container, icon, media and clickable views, while load
 * does nothing for this format. It reports itself as native and never expired, and its ad unit is
 * the mediator's native ad unit id.
 */
package com.jalnolix.gsads.mediators.fb;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialInfo;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.InterstitialProvider;

import java.util.List;

public class NativeAdHolder implements InterstitialProvider {

    public FacebookMediator integration;
    public InterstitialPlacement slot;
    public InterstitialBidder bidder;

    /**
     * Null until bind is called.
     */
    public InterstitialInfo container;
    public NativeAd nativeAd;
    public MediaView iconView;
    public MediaView mediaView;
    public AdOptionsView adOptionsView;


    public NativeAdHolder(FacebookMediator integration, InterstitialPlacement slot, InterstitialBidder bidder){
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
        container = null;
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
        return integration.getNativeAdUnitId();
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
        return true;
    }

    @Override
    public void load(GSAds gsAds, Activity activity, InterstitialListener callback) {}

    @Override
    public void show(GSAds gsAds, Activity activity, InterstitialListener callback, ViewGroup adContainerView, ViewGroup iconView, ViewGroup mediaView, List<View> clickableViews) {
        // All view wiring happens in the mediator, which receives this holder along with the
        // caller's views and clickable list.
        integration.registerNativeViews(gsAds,activity,callback,this,adContainerView,iconView,mediaView,clickableViews);
    }

    @Override
    public void initialize(Context context, AdLoadCallback callback) {
        // The callback is passed straight on to loadNative together with this holder.
        integration.loadNative(this,context,callback);
    }

    /**
     * Stores the container info; nothing in this class reads it.
     */
    public void bind(InterstitialInfo container) {
        this.container = container;
    }
}
