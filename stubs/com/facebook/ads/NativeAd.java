// Stand-in for Facebook Audience Network (an AAR), outside code: a native ad of one placement. It
// loads while the run's say-so `texts` holds the ad's texts (advertiser, social context, body,
// call to action), else it fails with no fill (code 1001); once its views are registered it logs
// its impression, and a tap on a clickable view is a click.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    public static volatile String[] texts;
    private final String placementId;
    private NativeAdListener listener;
    private volatile String[] loaded;
    private List<View> clickableViews;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() { return placementId; }

    public AdLoadConfig<NativeAdListener> buildLoadAdConfig() { return new AdLoadConfig<>(); }

    public void loadAd(AdLoadConfig<NativeAdListener> config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = texts;
            if (loaded != null)
                listener.onAdLoaded(this);
            else
                listener.onError(this, new AdError(1001, "No fill"));
        });
    }

    public boolean isAdLoaded() { return loaded != null; }

    public String getAdvertiserName() { return loaded[0]; }

    public String getAdSocialContext() { return loaded[1]; }

    public String getAdBodyText() { return loaded[2]; }

    public String getAdCallToAction() { return loaded[3]; }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
        this.clickableViews = clickableViews;
        for (View clickable : clickableViews)
            clickable.setOnClickListener(v -> listener.onAdClicked(this));
        new Handler(Looper.getMainLooper()).post(() -> listener.onLoggingImpression(this));
    }

    public void unregisterView() {
        if (clickableViews != null)
            for (View clickable : clickableViews)
                clickable.setOnClickListener(null);
        clickableViews = null;
    }
}
