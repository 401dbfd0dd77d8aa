/*
 * Receives SDK events for the mediator's native ad and forwards them through the FacebookMediator
 * fields reached via the initializer. Load results go to nativeCallback, which is cleared after
 * use. Impressions go to interstitialCallback and GSAds, and clicks set the shared clicked flag.
 */
package com.jalnolix.gsads.mediators.fb;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.jalnolix.gsads.interstitial.InterstitialInfo;
import com.jalnolix.gsservices.utils.Logger2;

public class FacebookNativeListener implements NativeAdListener {
    @Override
    public void onMediaDownloaded(Ad ad) {

    }

    public final FacebookNativeInitializer initializer;

    public FacebookNativeListener(final FacebookNativeInitializer init) {
        initializer = init;
    }

    /**
     * Acts only when a load is pending: it reports the error, discards the ad and listener, and
     * calls initNative to post a fresh NativeAd for the next request.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

        Logger2.info("Native onError: " + adError);

        if (initializer.mediator.nativeCallback != null) {
            initializer.mediator.nativeCallback.onFailed(adError.getErrorMessage());
            initializer.mediator.nativeCallback = null;

            initializer.mediator.nativeAd = null;
            initializer.mediator.nativeListener = null;

            // Recreate the native ad for the next request
            initializer.mediator.initNative(initializer.activity);

        }
    }

    @Override
    public void onAdClicked(Ad ad) {

        Logger2.info("Native onAdClicked");

        // Ad Clicked callback
        initializer.mediator.clicked = true;
    }

    /**
     * An impression is reported as loaded and then closed at once. The holder is then passed to
     * GSAds as shown, with the current click flag.
     */
    @Override
    public void onLoggingImpression(Ad ad) {

        Logger2.info("Native onLoggingImpression");

        if (initializer.mediator.interstitialCallback != null) {
            initializer.mediator.interstitialCallback.onAdLoaded();
            initializer.mediator.interstitialCallback.onAdClosed();

            initializer.mediator.getGsAds()
                    .DisplayerInterstitialFinished(initializer.mediator.nativeHolder, true, initializer.mediator.clicked);
        }
    }

    /**
     * Runs only for a pending load. unregisterView clears any earlier view registration before the
     * holder is rebound. InterstitialInfo is filled from the advertiser name, social context, body
     * text and call-to-action text, with an empty description. The holder takes the ad before bind
     * so that later view registration can use it.
     */
    @Override
    public void onAdLoaded(Ad ad) {

        Logger2.info("Native onAdLoaded");

        if (initializer.mediator.nativeCallback != null) {
            if(initializer.mediator.nativeAd != null) {
                initializer.mediator.nativeAd.unregisterView();
            }
            InterstitialInfo info = new InterstitialInfo();
            info.adUnitId = initializer.mediator.nativeAd.getAdvertiserName();
            info.adType = initializer.mediator.nativeAd.getAdSocialContext();
            info.title = initializer.mediator.nativeAd.getAdBodyText();
            info.imageUrl = initializer.mediator.nativeAd.getAdCallToAction();
            info.description = "";

            initializer.mediator.nativeHolder.nativeAd = initializer.mediator.nativeAd;
            initializer.mediator.nativeHolder.bind( info );

            initializer.mediator.nativeCallback.onLoaded();
            initializer.mediator.nativeCallback = null;
        }
    }
}
