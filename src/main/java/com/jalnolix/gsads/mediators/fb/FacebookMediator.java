/*
 * Connects the Facebook Audience Network SDK to the GSAds mediation layer for interstitial, native
 * and banner ads. The constructor stores the placement IDs and starts a bidder-token fetch. It
 * then builds the interstitial ad and its listener, posts native-ad creation to the UI thread and
 * registers a banner provider. requestInterstitials adds bid loaders to the default placement. The
 * load methods keep the caller's callback in a field that the SDK listeners call once and then
 * null out. Showing an interstitial or registering native views sets interstitialCallback, which
 * the interstitial listener and FacebookNativeListener use to report display results, and the
 * shared clicked flag, back to GSAds.
 */
package com.jalnolix.gsads.mediators.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.mediators.fb.banners.FacebookBannerProvider;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.utils.AdState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.List;

public class FacebookMediator implements AdMediator {

    /**
     * Empty until the bidder-token task succeeds, and it stays empty if that task fails.
     */
    public String bidderToken;
    public NativeAd nativeAd;
    public NativeAdListener nativeListener;
    /**
     * Tracks the bidder-token fetch: INITING from the constructor, then HAS_VIDEO once a token
     * arrives, or FAILED_TO_INIT if the SDK call throws.
     */
    public AdState initState;


    /**
     * The fields must be assigned before the init calls at the end. initInterstitial, initNative
     * and loadBanners each read their own placement ID and skip that format when it is null or
     * empty.
     */
    public FacebookMediator(final GSAds ads, final Activity activity, final String networkName, final String id, final String interstitialId,
                            final String nativeId, final String bannerId) {

        this.activity = activity;
        this.networkName = networkName;
        this.placementId = id;
        this.interstitialPlacementId = interstitialId;
        this.bidderToken = "";
        this.gsAds = ads;
        clicked = false;
        nativeReady = false;
        this.bannerPlacementId = bannerId;

        // Registers the device ID from AdsSettings as a test device with the SDK before any ad
        // object is created.
        AdSettings.addTestDevice(AdsSettings.testDeviceId);

        initState = AdState.INITING;

        // The token request is handed to BackgroundTask. Any exception from the SDK is caught and
        // recorded in initState, so the fetch cannot make the constructor throw.
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger2.info("Requesting bidder token");
                    String token = BidderTokenProvider.getBidderToken(activity);
                    Logger2.info("Bidder token got: " + token);
                    bidderToken = token;
                    initState = AdState.HAS_VIDEO;
                } catch (Exception e) {
                    Logger2.error("Failed to start fb integration: " + e.getMessage());
                    initState = AdState.FAILED_TO_INIT;
                }
            }
        });

        // Assigned here, just before initNative, which checks it.
        this.nativePlacementId = nativeId;
        initInterstitial(activity);
        initNative(activity);
        loadBanners();

    }



    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void SetUserOrganic(boolean isOrganic) {
    }

    @Override
    public void SetUserIap(boolean hasIap) {
    }

    @Override
    public void SetUserCountry(String country) {
    }

    @Override
    public void SetDaysSinceInstall(int days) {
    }

    @Override
    public void SetUserID(String userId) {
    }

    @Override
    public void OnNewSession() {

    }

    @Override
    public void OnInternetAvailable() {
    }

    @Override
    public void setLoadingEnabled(boolean enabled) {
    }

    /**
     * Only the default placement gets Facebook bidders. Each format is checked on its own, so with
     * adType ANY and both IDs set the placement receives two loaders, one interstitial and one
     * native. A format whose ID is null or empty is skipped.
     */
    @Override
    public void requestInterstitials(String placementName, InterstitialPlacement placement, AdType adType) {

        if (placementName.equals(AdsSettings.defaultPlacement)) {

            if (interstitialPlacementId != null && !interstitialPlacementId.equals("") &&
                    (adType == AdType.INTERSTITIAL || adType == AdType.ANY)) {
                placement.addBidder(new FacebookInterstitialLoader());
            }
        }

        if (placementName.equals(AdsSettings.defaultPlacement)) {

            if (nativePlacementId != null && !nativePlacementId.equals("") &&
                    (adType == AdType.NATIVE || adType == AdType.ANY)) {
                placement.addBidder(new FacebookNativeLoader());
            }
        }
    }

    public String getAdUnitId() {
        return placementId;
    }

    @Override
    public String getMediatorId() {
        // Joins the network name and placement ID with a colon; for example, "fb" and "123" give
        // "fb:123".
        return networkName + ":" + placementId;
    }

    /**
     * The bidder is built from the waterfall's own placement ID.
     */
    @Override
    public RewardedAdapter createRewardedAdapter(RewardedWaterfall waterfall, String placementId) {
        return new FbRewardedBidder(waterfall.getPlacementId());
    }

    @Override
    public void onRewardedRequest() {
    }

    /**
     * Banners are served only when a banner placement ID was given. The provider is created with
     * this mediator and added to the GSAds banner manager.
     */
    public void loadBanners() {
        if (bannerPlacementId != null && !bannerPlacementId.equals("")) {
            FacebookBannerProvider provider = new FacebookBannerProvider(gsAds.GetBannerManager(), this, bannerPlacementId);
            gsAds.GetBannerManager().addProvider(provider);
        } else {
            Logger2.info("Skipping FB banners");
        }
    }

    /**
     * Host activity, used to post work to the UI thread and to create the SDK's views.
     */
    public Activity activity;

    public Activity getHostActivity() {
        return activity;
    }

    public GSAds gsAds;

    public GSAds getGsAds() {
        return gsAds;
    }

    public String networkName;

    public String getNetworkName() {
        return networkName;
    }

    public String getBidderToken() {
        return bidderToken;
    }

    public String placementId;

    public String getPlacementId() {
        return placementId;
    }

    public String interstitialPlacementId;
    public InterstitialAdListener interstitialListener;
    public InterstitialAd interstitialAd;

    public String getInterstitialPlacementId() {
        return interstitialPlacementId;
    }

    public String nativePlacementId;
    public String bannerPlacementId;

    public boolean nativeReady;

    public String getNativeAdUnitId() {
        return nativePlacementId;
    }

    /**
     * Relies on interstitialAd, which initInterstitial creates only when interstitialPlacementId
     * is non-empty.
     */
    public boolean isInterstitialLoaded() {
        return interstitialAd.isAdLoaded();
    }

    public boolean isNativeReady() {
        return nativeReady;
    }

    /**
     * Pending load callback. The interstitial listener calls it once, on load or on error, and
     * then clears it.
     */
    public AdLoadCallback loadCallback;
    /**
     * An ad that is already loaded is reported at once, with no new request. Otherwise the
     * displayer and callback are stored first so the listener can find them, and the load is
     * posted to the UI thread with interstitialListener attached.
     */
    public void loadInterstitial(InterstitialDisplayer displayer, Context context, AdLoadCallback callback) {
        if (isInterstitialLoaded()) {
            callback.onLoaded();

        } else {
            this.displayer = displayer;
            loadCallback = callback;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialListener).build());
                }
            });
        }
    }

    public NativeAdHolder nativeHolder;
    public AdLoadCallback nativeCallback;

    /**
     * The holder and callback are stored for FacebookNativeListener, which binds the loaded ad
     * into nativeHolder and fires nativeCallback. A new load is requested only when nativeAd has
     * nothing loaded. The check runs on the UI thread, where FacebookNativeInitializer also
     * creates nativeAd.
     */
    public void loadNative(NativeAdHolder holder, Context context, AdLoadCallback callback) {

        nativeHolder = holder;
        nativeCallback = callback;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(!nativeAd.isAdLoaded()) {
                    nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeListener).build());
                }
            }
        });
    }


    public InterstitialDisplayer displayer;
    /**
     * Display callback shared by the interstitial and native paths; showInterstitial and
     * registerNativeViews set it.
     */
    public InterstitialListener interstitialCallback;

    /**
     * The listener maps SDK events onto two stored callbacks: loadCallback for load results and
     * interstitialCallback for display results. Each is cleared after its final event.
     */
    public void initInterstitial(final Activity activity) {
        if (interstitialPlacementId != null && !interstitialPlacementId.isEmpty()) {
            interstitialAd = new InterstitialAd(activity, interstitialPlacementId);
            interstitialListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Reports the display to GSAds as shown, together with the current click flag.
                    if(interstitialCallback != null) {
                        interstitialCallback.onAdLoaded();

                        gsAds.DisplayerInterstitialFinished(displayer, true, clicked);
                    }
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdClosed();
                        interstitialCallback = null;
                    }

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    if (loadCallback != null) {
                        loadCallback.onFailed(adError.getErrorMessage());
                        loadCallback = null;
                    }

                    // An error during display also reports the displayer to GSAds as not shown and
                    // not clicked.
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdFailed(adError.getErrorMessage());
                        gsAds.DisplayerInterstitialFinished(displayer, false, false);
                        interstitialCallback = null;
                    }

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    if (loadCallback != null) {
                        loadCallback.onLoaded();
                        loadCallback = null;
                    }

                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Interstitial ad clicked
                    clicked = true;
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Interstitial ad impression logged

                }
            };

        }
    }

    /**
     * FacebookNativeInitializer creates the NativeAd and its listener on the UI thread, so
     * nativeAd is null until it runs. nativeReady marks when it has run.
     */
    public void initNative(final Activity activity) {
        if (nativePlacementId != null && !nativePlacementId.equals("")) {
            activity.runOnUiThread(new FacebookNativeInitializer(this,activity));
        }
    }



    /**
     * Click flag shared by the interstitial and native listeners. It is reset to false each time
     * an interstitial is shown.
     */
    public boolean clicked;

    /**
     * When no ad is loaded, the callback gets "Not prepared" and nothing is stored.
     */
    public void showInterstitial(GSAds ads,
                                 Activity activity,
                                 InterstitialListener callback,
                                 InterstitialDisplayer displayer) {
        if(isInterstitialLoaded()) {

            gsAds = ads;
            interstitialCallback = callback;
            // Cleared so that an SDK error during display reaches only the display callback, not a
            // stale load callback.
            loadCallback = null;
            this.displayer = displayer;

            clicked = false;

            Logger2.info("Showing interstitial");
            interstitialAd.show();
        } else {
            callback.onAdFailed( "Not prepared");
        }
    }

    /**
     * Creates the SDK media, icon and ad-options views, adds each to its container and keeps them
     * in the holder. The parent of the first clickable view is registered as the ad view, so
     * clickableViews must be non-empty and its first element must sit inside a View parent.
     */
    public void registerNativeViews(GSAds ads,
                                    Activity activity,
                                    InterstitialListener callback,
                              NativeAdHolder holder,
                                    ViewGroup mediaViewContainer,
                              ViewGroup optionsView,
                              ViewGroup adIconContainer,
                              List<View> clickableViews) {

        gsAds = ads;


        // Create media view
        MediaView nativeMediaAdView = new MediaView(activity);

        // Add to media container.
        mediaViewContainer.addView(nativeMediaAdView);

        // Create icon view
        MediaView adIconMediaView = new MediaView(activity);

        // Add to icon container.
        adIconContainer.addView(adIconMediaView);

        // Create options view
        AdOptionsView adChoicesView = new AdOptionsView(activity, holder.nativeAd,null);

        // Add to options container.
        optionsView.addView(adChoicesView);

        holder.iconView = adIconMediaView;
        holder.adOptionsView = adChoicesView;
        holder.mediaView = nativeMediaAdView;

        // Register views
        holder.nativeAd.registerViewForInteraction((View) clickableViews.get(0).getParent(),
                adIconMediaView, nativeMediaAdView, clickableViews);


        // Set last so that the impression callback in FacebookNativeListener reports this display.
        interstitialCallback = callback;

    }

}
