package com.jalnolix.gsads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;

/**
 * Instance of a rewarded ad adapter. Describes one bid an adapter created for an auction entry;
 * RewardedAdapter.createBid returns it.
 */
public interface RewardedInstance {
    /**
     * Ad unit id of this instance.
     */
    String getAdUnitId();

    /**
     * @return true if the ad is out of time
     */
    boolean isExpired();

    /**
     * Ad Id of this instance.
     */
    String getPlacementId();
    /**
     * Name of ad network.
     */
    String getNetworkName();

    /**
     * Adapter of this instance.
     */
    RewardedAdapter getAdapter();


    /**
     * Gives the waterfall that this instance's adapter belongs to.
     */
    RewardedWaterfall getRequest();

    /**
     * Loads the ad.
     */
    void load(Context ctx, AdLoadCallback callback);

    /**
     * Called upon show
     *
     * @param callback - callback that has to be called after ad was shown
     */
    void show(GSAds gsAds, Activity activity, RewardedCallback callback);

    /**
     * Callback for network Activity.ReceivedResult
     */
    void OnActivityResult(int requestCode, int resultCode, Intent data);
}
