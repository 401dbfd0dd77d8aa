/*
 * Wraps a com.facebook.ads AdView as a BannerHandler. requestAd builds a new AdView for the stored
 * placement id and size, and starts its load with a listener that reports load, click and error
 * events to the GSAds stats, the tracker and the caller's listener. show adds that view to a
 * caller's container, load detaches and destroys it and records it as hidden, and
 * setRefreshInterval sets the view's visibility. The other methods read the adView field that
 * requestAd sets, so requestAd must run first; until then, and after a failed request, the field
 * is null.
 */
package com.jalnolix.gsads.mediators.fb.banners;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.banners.BannerEventListener;
import com.jalnolix.gsads.banners.BannerHandler;
import com.jalnolix.gsads.banners.BannerMessageListener;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.TriState;
import com.jalnolix.gsservices.utils.Logger2;

public class FacebookBannerAd implements BannerHandler {
    private FacebookBannerProvider factory;
    private GSAds ads;
    private String placementId;

    private Activity activity;
    private AdView adView;
    private String placementName;
    /**
     * Fixed once in the constructor, so every AdView built by requestAd uses the same size.
     */
    private AdSize adSize;

    public FacebookBannerAd(GSAds ads, FacebookBannerProvider factory,
                            Activity activity, String placementId) {
        this.factory = factory;
        this.ads = ads;
        this.activity = activity;
        this.placementId = placementId;
        adSize = toAdSize(ads.GetBannerSize());
    }

    @Override
    public void load() {
        Logger2.info("FBBanner: HideBanner: started");
        try {
            ViewGroup parent = (ViewGroup) adView.getParent();
            parent.removeView(adView);
            // The container itself is also set GONE, and show only adds the view, so a container
            // hidden here stays hidden unless other code makes it visible again.
            parent.setVisibility(View.GONE);
            // The destroyed view stays in adView until the next requestAd replaces it.
            adView.destroy();
        } catch (Exception ex) {
            Logger2.error("FBBanner: HideBanner: failed with: " + ex.getMessage());
        }
        // Placed after the catch, so the banner is reported hidden even when the removal above
        // threw.
        ads.GetStats().bannerHidden(placementName, "", factory.getName(), true, false, "", "", "", "");
        Logger2.info("FBBanner: HideBanner: finished");
    }

    @Override
    public void setRefreshInterval(int visibility) {
        Logger2.info("FBBanner: SetBannerVisibility: " + visibility);
        try {
            // The int goes straight to View.setVisibility, so it is expected to be VISIBLE,
            // INVISIBLE or GONE; any exception, including a null adView, is only logged.
            adView.setVisibility(visibility);
        }  catch (Exception ex) {
            Logger2.error("FBBanner: SetBannerVisibility: failed with: " + ex.getMessage());
        }
    }

    @Override
    public void show(ViewGroup container, final BannerMessageListener closeListener) {
        Logger2.info("FBBanner: ShowBanner: started");
        try {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // bannerShown is recorded only if addView returns normally; any failure goes to
            // closeListener.onNotDisplayed and is not counted as shown.
            container.addView(adView, layoutParams);
            ads.GetStats().bannerShown(placementName, factory.getName(), "", "", "", "");
        } catch (Exception exception) {
            Logger2.error("FBBanner: ShowBanner: failed with: " + exception.getMessage());
            closeListener.onNotDisplayed("FBBanner: cannot start showing: " + exception.getMessage());
        }
    }

    @Override
    public void requestAd(final String slot, final BannerEventListener listener) {
        Logger2.info("FBBanner: LoadBanner: started");
        try {
            // Each request builds a fresh AdView and replaces the field; placementName is set only
            // after the constructor succeeds, so load reports the slot of the last request that
            // got this far.
            adView = new AdView(activity, placementId, adSize);
            placementName = slot;
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    Logger2.info("FBBanner: onAdLoaded");
                    // Uses the captured slot, so the stats name the slot of the request this
                    // listener was made for.
                    ads.GetStats().bannerLoaded(slot, factory.getName(),
                            "", "", TriState.UNKNOWN);
                    listener.onLoaded();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Logger2.info("FBBanner: onAdClicked");
                    ads.GetServices().getTracker().track(new AdsEvent("banner.click").addAttribute("gameslot", slot)
                            .addAttribute("bidder", factory.getName()));
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger2.info("FBBanner: onLoggingImpression");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Logger2.info("FBBanner: onError " + adError);
                    ads.GetStats().bannerFailed(slot, factory.getName(),
                            adError.getErrorMessage(), "", "", TriState.UNKNOWN);
                    // The listener gets the AdError's string form, which the stats call above does
                    // not use.
                    listener.onEvent("FB's error code " + adError);
                }
            };

            AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig()
                    .withAdListener(adListener)
                    .build();
            adView.loadAd(loadAdConfig);
            // Counted as requested only if building the config and calling loadAd did not throw.
            ads.GetStats().bannerRequested(slot, factory.getName(), TriState.UNKNOWN);
        } catch (Exception ex) {
            Logger2.error("FBBanner: LoadBanner: failed with: " + ex.getMessage());
            // Clearing the field makes getHeight return 0 and makes the closing log print "null".
            adView = null;
            listener.onEvent("FBBanner cannot start loading: " + ex.getMessage());
        }
        Logger2.info("FBBanner: LoadBanner: finished, adview: " + (adView != null ? adView.getPlacementId() : "null"));
    }

    @Override
    public int getHeight() {
        // Returns the view's visibility, not a pixel height; with View.VISIBLE being 0, a visible
        // banner and a missing view both give 0.
        return adView != null ? adView.getVisibility() : 0;
    }

    /**
     * Maps GSAds size names to Facebook sizes, e.g. "BANNER_SMART_BIG" gives BANNER_HEIGHT_90; any
     * other name falls back to BANNER_HEIGHT_50, and a null name throws in the constructor.
     */
    private AdSize toAdSize(String size) {
        if (size.equals("BANNER_SMALL") || size.equals("BANNER_SMART_SMALL"))
            return AdSize.BANNER_HEIGHT_50;
        else if (size.equals("BANNER_BIG") || size.equals("BANNER_SMART_BIG"))
            return AdSize.BANNER_HEIGHT_90;
        else if (size.equals("BANNER_RECTANGLE"))
            return AdSize.RECTANGLE_HEIGHT_250;
        return AdSize.BANNER_HEIGHT_50;
    }
}
