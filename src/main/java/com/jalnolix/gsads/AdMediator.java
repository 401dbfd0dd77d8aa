package com.jalnolix.gsads;

import android.content.Intent;

import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;

/**
 * One ad network as GSAds drives it: user data and lifecycle, the rewarded adapter it adds to
 * each auction and the interstitial bidders it adds to a placement.
 */
public interface AdMediator {
    void OnActivityResult(int requestCode, int resultCode, Intent data);
    void OnInternetAvailable();
    void OnNewSession();
    void SetDaysSinceInstall(int days);
    void SetUserCountry(String country);
    void SetUserID(String userID);
    void SetUserIap(boolean hasIap);
    void SetUserOrganic(boolean organic);
    void setLoadingEnabled(boolean enabled);
    String getMediatorId();
    // A rewarded slot pool ("" for none) this network takes part in.
    default boolean isEnabledFor(String pool) { return true; }
    RewardedAdapter createRewardedAdapter(RewardedWaterfall waterfall, String pool);
    // Called after its adapter joined a rewarded request.
    void onRewardedRequest();
    void requestInterstitials(String slotName, InterstitialPlacement placement, AdType adType);
}
