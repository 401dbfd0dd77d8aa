// Stand-in for Vungle 7 (an AAR), outside code: the events of a rewarded ad.
package com.vungle.ads;

public interface RewardedAdListener {
    void onAdLoaded(BaseAd ad);
    void onAdStart(BaseAd ad);
    void onAdImpression(BaseAd ad);
    void onAdEnd(BaseAd ad);
    void onAdFailedToLoad(BaseAd ad, VungleError error);
    void onAdClicked(BaseAd ad);
    void onAdLeftApplication(BaseAd ad);
    void onAdRewarded(BaseAd ad);
    void onAdFailedToPlay(BaseAd ad, VungleError error);
}
