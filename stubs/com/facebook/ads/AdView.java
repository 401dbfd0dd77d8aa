// Stand-in for Facebook Audience Network (an AAR), outside code: a banner view of one placement. It
// loads while the run's say-so `fill` is true (the default), else it fails with no fill (code 1001).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    public static volatile boolean fill = true;
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() { return placementId; }

    public AdViewLoadConfig buildLoadAdConfig() { return new AdViewLoadConfig(); }

    public void loadAd(AdViewLoadConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null)
                return;
            if (fill)
                listener.onAdLoaded(this);
            else
                listener.onError(this, new AdError(1001, "No fill"));
        });
    }

    public void destroy() {
        listener = null;
    }

    public static class AdViewLoadConfig extends AdLoadConfig<AdListener> {
        @Override
        public AdViewLoadConfig withAdListener(AdListener listener) {
            super.withAdListener(listener);
            return this;
        }

        @Override
        public AdViewLoadConfig build() { return this; }
    }
}
