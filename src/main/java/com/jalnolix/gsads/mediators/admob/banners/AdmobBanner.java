/*
 * Adapts an AdMob AdView to the BannerHandler interface. requestAd builds a new AdView with the
 * configured size and unit ID, attaches a listener that reports loads, failures and closes to the
 * stats services, and starts loading. show adds that view to a given parent and tells the message
 * listener whether it appeared. load detaches the view, hides the parent, destroys the view and
 * records the banner as hidden. The ad size is taken once, at construction, from the GSAds banner
 * size string, and stats name the provider through the factory's getName.
 */
package com.jalnolix.gsads.mediators.admob.banners;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.banners.BannerEventListener;
import com.jalnolix.gsads.banners.BannerHandler;
import com.jalnolix.gsads.banners.BannerMessageListener;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.TriState;
import com.jalnolix.gsservices.utils.Logger2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdmobBanner implements BannerHandler {
    public AdView adView = null;
    public AdSize adSize;
    public AdmobBannerFactory listener;
    public GSAds gsAds;
    public Activity activity;
    public String adUnitId;
    public String gameSlot;

    public AdmobBanner(GSAds gsAds, AdmobBannerFactory listener, Activity activity, String adUnitId) {
        this.listener = listener;
        this.gsAds = gsAds;
        this.activity = activity;
        this.adUnitId = adUnitId;
        // toAdSize reads the activity field for adaptive sizes, so activity must be assigned
        // before this call.
        adSize = toAdSize(gsAds.GetBannerSize());
        Logger2.info("Converted: "+gsAds.GetBannerSize()+" to "+adSize+" (width = "+adSize.getWidth()+", height = "+adSize.getHeight()+")");
    }

    @Override
    public void load() {
        Logger2.info("AdmobBanner: HideBanner: started");
        try {
            // If no view exists or it has no parent, the resulting exception is logged and
            // swallowed.
            ViewGroup parent = (ViewGroup) adView.getParent();
            parent.removeView(adView);
            parent.setVisibility(View.GONE);
            adView.destroy();
        } catch (Exception ex) {
            Logger2.error("AdmobBanner: HideBanner: failed with: "+ex.getMessage());
        }
        // The hidden stat is sent whether or not the removal succeeded.
        gsAds.GetStats().bannerHidden(gameSlot, "", listener.getName(),true,false, "", "", "", "");
        Logger2.info("AdmobBanner: HideBanner: finished");
    }

    @Override
    public void setRefreshInterval(final int refreshInterval) {
        Logger2.info("AdmobBanner: SetBannerVisibility: "+refreshInterval);
        try {
            // The int is applied as the view's visibility. An exception, for example when
            // requestAd has not run yet, is logged and swallowed.
            adView.setVisibility(refreshInterval);
        } catch (Exception ex) {
            Logger2.error("AdmobBanner: SetBannerVisibility: failed with: "+ex.getMessage());
        }
    }

    /**
     * Set by show and cleared after the first onAdClosed, so onHidden reaches each listener at
     * most once.
     */
    private BannerMessageListener mDisplayedListener;
    private BannerMessageListener getDisplayedListener() { return mDisplayedListener; }
    private void setDisplayedListener(BannerMessageListener value) { mDisplayedListener=value; }

    @Override
    public void show(final ViewGroup parent,BannerMessageListener mlistener) {
        Logger2.info("AdmobBanner: ShowBanner: started");
        setDisplayedListener(mlistener);
        try {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Adding a view that already has a parent throws. The catch then reports
            // onNotDisplayed instead of onDisplayed.
            parent.addView(adView, params);

            // The shown stat and onDisplayed happen only after addView succeeded.
            gsAds.GetStats().bannerShown(gameSlot, listener.getName(), "", "", "", "");
            if (getDisplayedListener() != null)
                getDisplayedListener().onDisplayed();
        } catch (Exception ex)
        {
            Logger2.error("AdmobBanner: ShowBanner: failed with: "+ex.getMessage());
            if (getDisplayedListener() !=null)
                getDisplayedListener().onNotDisplayed("AdmobBanner: cannot start showing: "+ex.getMessage());
        }

    }

    @Override
    public void requestAd(final String gameSlot, final BannerEventListener eventlistener) {
        Logger2.info("AdmobBanner: LoadBanner: started");
        try {

            // An existing view is logged and, if not attached to a parent, destroyed before being replaced.
            if (adView !=null) {
                Logger2.error("AdmobBanner: previously created view wasn't used (forgot to show/hide?)");
                // A view still attached to a parent is left to that parent and is not destroyed
                // here.
                if (adView.getParent() == null)
                    adView.destroy();
            }

            adView = new AdView(activity);
            adView.setAdSize(adSize);
            // When this setting is on, a fixed test unit ID replaces the configured one.
            if (AdsSettings.testAdmobBanner) {
                Logger2.warn("AdmobBanner: loading banner with test unit ID, don't forget to turn off in release");
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            } else
                adView.setAdUnitId(adUnitId);
            // The slot is kept for the stats calls in show and load, which receive no slot
            // themselves.
            this.gameSlot = gameSlot;
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Logger2.info("AdmobBanner onAdLoaded");

                    gsAds.GetStats().bannerLoaded(gameSlot, listener.getName(), "", "", TriState.UNKNOWN);
                }

                @Override
                public void onAdOpened() {
                    Logger2.info("AdmobBanner onAdOpened");
                }

                @Override
                public void onAdClosed() {
                    Logger2.info("AdmobBanner onAdClosed");
                    // A closed ad is tracked as banner.click with the slot and the provider name.
                    // Then the displayed listener gets onHidden.
                    gsAds.GetServices().getTracker().track(new AdsEvent("banner.click")
                            .addAttribute("gameslot", gameSlot)
                            .addAttribute("bidder", listener.getName())
                    );
                    if (getDisplayedListener()!=null) {
                        getDisplayedListener().onHidden();
                        setDisplayedListener(null);
                    }
                    else {
                        Logger2.error("AdmobBanner onAdClosed but there was no listener (banner wasn't showed at all?)");
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    Logger2.info("AdmobBanner onAdFailedToLoad: " + errorCodeText(adError.getCode()));
                    // The failure reason is "E " plus the numeric code, so code 2 is recorded as
                    // "E 2".
                    gsAds.GetStats().bannerFailed(gameSlot, listener.getName(),"E " + adError.getCode(), "", "", TriState.UNKNOWN);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Loading finishes asynchronously through the listener above. This stat marks only
            // that the request was sent.
            gsAds.GetStats().bannerRequested(gameSlot, listener.getName(), TriState.UNKNOWN);

        } catch (Exception ex)
        {
            // On any setup failure the half-built view is dropped, and the event listener, used
            // only here, hears the reason.
            Logger2.error("AdmobBanner: LoadBanner: failed with: "+ex.getMessage());
            adView = null;
            eventlistener.onEvent("AdmobBanner: cannot start loading: "+ex.getMessage());
        }
        Logger2.info("AdmobBanner: LoadBanner: finished, adview: "+(adView!=null?adView.getAdUnitId():"null"));

    }

    @Override
    public int getHeight() {
        return adView != null ? adView.getVisibility() : 0;
    }

    /**
     * The string must be non-null. Both smart sizes map to the same anchored adaptive size at full
     * width, and any unrecognised value falls back to BANNER.
     */
    public AdSize toAdSize(String adSizeStr) {
        if (adSizeStr.equals("BANNER_SMALL")) return AdSize.BANNER;
        if (adSizeStr.equals("BANNER_BIG")) return AdSize.LARGE_BANNER;
        if (adSizeStr.equals("BANNER_RECTANGLE")) return AdSize.MEDIUM_RECTANGLE;
        if (adSizeStr.equals("BANNER_SMART_BIG") || adSizeStr.equals("BANNER_SMART_SMALL"))
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), AdSize.FULL_WIDTH);
        return AdSize.BANNER;
    }

    /**
     * Codes other than the four listed return "unknown".
     */
    public final String errorCodeText(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "ERROR_CODE_INTERNAL_ERROR (Something happened internally; for instance, an invalid response was received from the ad server)";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "ERROR_CODE_INVALID_REQUEST (The ad request was invalid; for instance, the ad unit ID was incorrect)";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "ERROR_CODE_NETWORK_ERROR (The ad request was unsuccessful due to network connectivity)";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "ERROR_CODE_NO_FILL (The ad request was successful, but no ad was returned due to lack of ad inventory)";
            default:
                return "unknown";
        }
    }

}
