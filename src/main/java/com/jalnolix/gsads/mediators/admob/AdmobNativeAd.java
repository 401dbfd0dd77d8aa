/*
 * InterstitialProvider for the native ad that AdmobMediator holds. initialize copies the
 * mediator's current NativeAd into an InterstitialInfo and keeps the ad. show passes display to
 * showNative along with the caller's containers, and load does nothing. adData and nativeAd stay
 * null until initialize succeeds.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialInfo;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.LinkedList;
import java.util.List;

public class AdmobNativeAd implements InterstitialProvider {
    public final AdmobMediator integration;
    public final InterstitialPlacement slot;
    public final InterstitialBidder bidder;
    /**
     * Null until initialize or setAdData sets it.
     */
    public InterstitialInfo adData;
    public List<View> views;
    public NativeAd nativeAd;

    public AdmobNativeAd(AdmobMediator integration, InterstitialPlacement slot, InterstitialBidder bidder) {
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
        this.adData = null;
        this.views = new LinkedList<>();
    }

    @Override
    public InterstitialPlacement getPlacement() {
        return slot;
    }

    @Override
    public String getAdUnitId() {
        return slot.getName();
    }

    @Override
    public String getNetworkName() {
        // Network name is the mediator's native key, not the placement name.
        return integration.getNativeKey();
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
        // Always native: this provider holds a native ad.
        return true;
    }

    /**
     * Empty; the ad content is taken in initialize instead.
     */
    @Override
    public void load(GSAds listener, Activity activity, InterstitialListener interstitialListener) {

    }

    @Override
    public void show(GSAds gsAds, Activity activity, InterstitialListener interstitialListener, ViewGroup rootContainer, ViewGroup modalContainer, ViewGroup adContainer, List<View> views) {
        // Passes the views parameter, not the views field, together with this provider.
        integration.showNative(activity, interstitialListener, this, rootContainer, modalContainer, adContainer, views);
    }

    @Override
    public void initialize(Context context, AdLoadCallback callback) {
        // Throws if the integration holds no native ad.
        NativeAd ad = integration.getNativeAd();
        InterstitialInfo info = new InterstitialInfo();
        info.adUnitId = ad.getHeadline();
        info.adType = ad.getStore();
        info.title = ad.getBody();
        info.imageUrl = ad.getCallToAction();
        // The icon's URI as a string when there is an icon, otherwise null.
        info.description = ad.getIcon() != null ? ad.getIcon().getUri().toString() : null;
        setAdData(info);
        nativeAd = ad;
        // Reached only if reading the native ad and building the info did not throw, so the
        // callback's failure path is never used here.
        callback.onLoaded();
    }

    public void setAdData(InterstitialInfo info) {
        adData = info;
    }
}
