// Stand-in for Vungle 7 (an AAR), outside code: a rewarded ad of one placement. It loads while the
// run's say-so `fill` is true (the default), else it fails with no fill (code 10001); played once
// loaded, it starts, gives the reward when the say-so `giveReward` is true (the default) and ends.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedAd implements BaseAd {
    public static volatile boolean fill = true;
    public static volatile boolean giveReward = true;
    private final String placementId;
    private RewardedAdListener listener;
    private boolean loaded;

    public RewardedAd(Context context, String placementId, AdConfig config) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() { return placementId; }

    public void setAdListener(RewardedAdListener listener) { this.listener = listener; }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void load(String adMarkup) {
        post(() -> {
            loaded = fill;
            if (loaded)
                listener.onAdLoaded(this);
            else
                listener.onAdFailedToLoad(this, new VungleError(10001, "No fill"));
        });
    }

    public Boolean canPlayAd() { return loaded; }

    public void play(Context context) {
        post(() -> {
            if (!loaded) {
                listener.onAdFailedToPlay(this, new VungleError(10010, "Ad is not loaded"));
                return;
            }
            loaded = false;
            listener.onAdStart(this);
            listener.onAdImpression(this);
            if (giveReward)
                listener.onAdRewarded(this);
            listener.onAdEnd(this);
        });
    }

    @Override
    public String toString() { return "RewardedAd(" + placementId + ")"; }
}
