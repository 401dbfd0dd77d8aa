// Stand-in for Facebook Audience Network (an AAR), outside code: an interstitial of one placement.
// It loads while the run's say-so `fill` is true (the default), else it fails with no fill (code
// 1001); shown once loaded, it is displayed, logs its impression and is dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    public static volatile boolean fill = true;
    private final String placementId;
    private InterstitialAdListener listener;
    private volatile boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() { return placementId; }

    public AdLoadConfig<InterstitialAdListener> buildLoadAdConfig() { return new AdLoadConfig<>(); }

    public void loadAd(AdLoadConfig<InterstitialAdListener> config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = fill;
            if (loaded)
                listener.onAdLoaded(this);
            else
                listener.onError(this, new AdError(1001, "No fill"));
        });
    }

    public boolean isAdLoaded() { return loaded; }

    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }
}
