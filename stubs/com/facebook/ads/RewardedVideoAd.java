// Stand-in for Facebook Audience Network (an AAR), outside code: a rewarded video of one placement,
// loaded from the ad markup its bidder gave. It loads while the run's say-so `fill` is true (the
// default) and the markup is not empty, else it fails with no fill (code 1001); shown once loaded,
// it logs its impression, plays to its end while the say-so `watchToEnd` is true (the default; else
// the viewer closes it early) and closes.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    public static volatile boolean fill = true;
    public static volatile boolean watchToEnd = true;
    private final String placementId;
    private RewardedVideoAdListener listener;
    private volatile boolean loaded;
    private ExtraHints extraHints;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() { return placementId; }

    public void setExtraHints(ExtraHints extraHints) { this.extraHints = extraHints; }

    public AdLoadConfig<RewardedVideoAdListener> buildLoadAdConfig() { return new AdLoadConfig<>(); }

    public void loadAd(AdLoadConfig<RewardedVideoAdListener> config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = fill && config.bid != null && !config.bid.isEmpty();
            if (loaded)
                listener.onAdLoaded(this);
            else
                listener.onError(this, new AdError(1001, "No fill"));
        });
    }

    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onLoggingImpression(this);
            if (watchToEnd)
                listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        });
        return true;
    }
}
