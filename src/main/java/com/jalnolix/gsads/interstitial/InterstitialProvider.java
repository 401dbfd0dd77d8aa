/*
 * Contract for one ad that can be loaded and shown. It is initialized with a context and load
 * callback, then loaded and shown through an InterstitialListener. show also takes side rail and
 * bottom-left containers and a list of clickable views. It reports expiry, native kind, ad unit,
 * network, bidder and placement.
 */
package com.jalnolix.gsads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.AdLoadCallback;

import java.util.List;

public interface InterstitialProvider {
    void initialize(Context context, AdLoadCallback adLoad);
    boolean isExpired();
    void load(GSAds gsAds, Activity activity, InterstitialListener listener);
    boolean isNative();
    void show(GSAds gsAds, Activity activity, InterstitialListener listener,
              ViewGroup leftRail, ViewGroup rightRail, ViewGroup bottomLeft, List<View> clickables);
    String getAdUnitId();
    InterstitialBidder getBidder();
    String getNetworkName();
    InterstitialPlacement getPlacement();
}
