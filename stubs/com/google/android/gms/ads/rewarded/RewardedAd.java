// Stand-in for Google Mobile Ads (an AAR), outside code: a loaded rewarded ad. Shown, it reports its show,
// then the reward when the run's say-so `earnReward` is true (the default), then its dismissal.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    public static volatile boolean earnReward = true;
    private final String adUnitId;
    private FullScreenContentCallback callback;

    RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return new ResponseInfo(); }

    public void setOnPaidEventListener(OnPaidEventListener listener) {}

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdShowedFullScreenContent();
            if (earnReward)
                rewardListener.onUserEarnedReward(new RewardItem());
            callback.onAdDismissedFullScreenContent();
        });
    }
}
