/*
 * Manages one interstitial placement on top of the Google Mobile Ads interstitial preloader.
 * loadInterstitial starts the preloader once per ad unit, and PreloadListener calls back into
 * pollAd when an ad is ready. pollAd takes the ad from the preloader, attaches revenue and
 * full-screen callbacks, and marks the instance loaded. show stores the caller's listeners,
 * displays the cached ad and clears the loaded flag. The full-screen callbacks report to those
 * listeners and call loadInterstitial again, so a new ad is prepared after every display. The
 * state is held in flags: loaded when an ad is cached, waiting while the preloader works, and idle
 * when neither is set.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.Logger2;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AdmobInterstitial {

    public InterstitialListener mListener;
    public boolean mInterstitialLoaded;
    public boolean mPreloadStarted;
    public InterstitialAd mLoadedAdView;
    public boolean mInterstitialWaiting;
    public AdmobInterstitialAd mDisplayListener;
    public String mInterstitialAdUnitId;

    /**
     * A null or empty ID counts as missing; loadInterstitial applies the same test before doing
     * anything.
     */
    public boolean hasAdUnitId() {
        return mInterstitialAdUnitId != null && !mInterstitialAdUnitId.equals("");
    }

    public String mLastError;

    public String getLastError()
    {
        return mLastError;
    }

    public String getInterstitialAdUnitId() {
        return mInterstitialAdUnitId;
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    public String mPlacementName;

    public AdmobInterstitial(String placementName, GSAds gsAds, String interstitialAdUnitId) {
        mPlacementName = placementName;
        mGsAds = gsAds;
        mInterstitialAdUnitId = interstitialAdUnitId;

        mInterstitialLoaded = false;
        mInterstitialWaiting = false;
        mPreloadStarted = false;
    }

    public boolean isWaiting() {
        return mInterstitialWaiting;
    }
    public boolean isLoadedFlag() {
        return mInterstitialLoaded;
    }
    /**
     * loadInterstitial goes on only in this state, so a cached ad or a preload in progress is
     * never replaced by a new request.
     */
    public boolean isIdle() {
        return !mInterstitialLoaded && !mInterstitialWaiting;
    }
    /**
     * With a null activity the runnable runs inline on the calling thread. Otherwise it runs at
     * once when already on the main looper, or is posted to the activity's UI thread. pollAd may
     * therefore finish before this method returns.
     */
    public static void runOnUiThread(@Nullable Activity activity, final Runnable runnable) {
        if (activity==null)
            runnable.run();
        else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                activity.runOnUiThread(runnable);
            }
        }
    }

    public final void pollAdOnUiThread(Activity activity) {
        runOnUiThread(activity, () -> pollAd(activity));
    }

    public final void pollAd(Activity activity) {
        Logger2.info("AdmobInterstitial: PollAd function called");
        // The early return keeps a second preloaded ad from overwriting one that has not been
        // shown yet.
        if (mInterstitialLoaded) {
            Logger2.info("AdmobInterstitial: PollAd called but we already have cached ad (mInterstitialLoaded == true)");
            return;
        }
        Logger2.info("AdmobInterstitial: before calling preloader.pollAd");
        InterstitialAd ad = InterstitialAdPreloader.pollAd(mInterstitialAdUnitId);
        Logger2.info("AdmobInterstitial: after calling preloader.pollAd");

        // When the preloader has nothing, the flags stay as they are and no callbacks are
        // attached.
        if (ad == null) {
            Logger2.info("AdmobInterstitial: onAdLoaded: ad is null!");
            return;
        }

        mLoadedAdView = ad;
        ad.setOnPaidEventListener(value -> {
            // Revenue is micros divided by a million, formatted with English symbols so the
            // separator is always '.', with no grouping and no trailing zeros. For example, 1500
            // micros gives "0.0015" and 2000000 gives "2".
            DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            df.setMaximumFractionDigits(340); //340 = DecimalFormat.DOUBLE_FRACTION_DIGITS
            String revenueStr = df.format(value.getValueMicros()/1000000.0);
            // The network is the mediation adapter class name from the held ad's response info.
            String thirdPartyNetwork = mLoadedAdView.getResponseInfo().getMediationAdapterClassName();

            // The same attributes are sent twice, once under paid_ad_impression and once under
            // ad_impression.
            mGsAds.GetServices().sendClientEvent(new AdsEvent("paid_ad_impression", true)
                    .addAttribute("valuemicros",String.valueOf(value.getValueMicros()))
                    .addAttribute("value",revenueStr)
                    .addAttribute("currency",value.getCurrencyCode())
                    .addAttribute("precision",String.valueOf(value.getPrecisionType()))
                    .addAttribute("adunitid", mInterstitialAdUnitId)
                    .addAttribute("network", thirdPartyNetwork)
            );
            mGsAds.GetServices().sendClientEvent(new AdsEvent("ad_impression", true)
                    .addAttribute("valuemicros",String.valueOf(value.getValueMicros()))
                    .addAttribute("value",revenueStr)
                    .addAttribute("currency",value.getCurrencyCode())
                    .addAttribute("precision",String.valueOf(value.getPrecisionType()))
                    .addAttribute("adunitid", mInterstitialAdUnitId)
                    .addAttribute("network", thirdPartyNetwork)
            );
        });
        mLoadedAdView.setFullScreenContentCallback(new FullScreenContentCallback(){
            /** Called when the ad is dismissed. */
            @Override
            public void onAdDismissedFullScreenContent(){
                Logger2.info("AdmobInterstitial: onAdDismissedFullScreenContent");

                // The listener is cleared after onAdClosed so a later dismissal cannot notify a
                // previous caller. show has already cleared the loaded flag, so the instance is
                // idle and the reload below is not skipped.
                if (getListener(AdmobInterstitial.this) !=null) {
                    getListener(AdmobInterstitial.this).onAdClosed();
                    setListener(AdmobInterstitial.this, null);
                }
                // Reloading here prepares the next ad once the current one is closed.
                loadInterstitial(activity);
            }

            /** Called when the ad failed to show full screen content. */
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Logger2.info("AdmobInterstitial: onAdFailedToShowFullScreenContent");
                setLastError(AdmobInterstitial.this, adError.getMessage());
                // The caller is told the display finished without success and the listener is
                // cleared, as on dismissal. The loaded flag is cleared so the reload is not skipped.
                if (getListener(AdmobInterstitial.this) !=null) {
                    // The display is reported as finished with its success argument set to false,
                    // before the caller's onAdFailed runs.
                    getGsAds(AdmobInterstitial.this).DisplayerInterstitialFinished(getDisplayListener(AdmobInterstitial.this), false, false);
                    getListener(AdmobInterstitial.this).onAdFailed(adError.getMessage());
                    setListener(AdmobInterstitial.this, null);
                }
                setLoaded(AdmobInterstitial.this, false);
                loadInterstitial(activity);
            }

            /** Called when ad is shown. */
            @Override
            public void onAdShowedFullScreenContent() {
                Logger2.info("AdmobInterstitial: onAdShowedFullScreenContent");
                // The caller's onAdLoaded fires when the ad is shown, followed by
                // DisplayerInterstitialFinished. Both run only when show supplied a listener.
                if (getListener(AdmobInterstitial.this) !=null) {
                    getListener(AdmobInterstitial.this).onAdLoaded();
                    getGsAds(AdmobInterstitial.this).DisplayerInterstitialFinished(getDisplayListener(AdmobInterstitial.this), true, false);
                }
            }
        });

        // From here loadInterstitial returns early until show clears the loaded flag.
        mInterstitialLoaded = true;
        // The instance is now loaded and no longer waiting, so isIdle is false until show runs.
        mInterstitialWaiting = false;

    }

    public void loadInterstitial(Activity activity) {
        Logger2.info("AdmobInterstitial: trying to load interstitial " + getPlacementName());
        // activity - use for UI Thread
        if (mInterstitialAdUnitId == null || mInterstitialAdUnitId.equals("")) {
            Logger2.info("AdmobInterstitial:  key fail");
            return;
        }

        // A load request made while an ad is cached or a preload is pending is dropped. The
        // pending preload or a later show drives the next step.
        if (!isIdle()) {
            Logger2.info("AdmobInterstitial:  !(IsNotReadyNotLoading()), return");
            return;
        }

        // If the preloader was started but has nothing available, mPreloadStarted is cleared and
        // the method calls itself once. That second call passes both preloader checks and starts
        // the preloader again, so the recursion is at most one level deep.
        if (mPreloadStarted) {
            if (!InterstitialAdPreloader.isAdAvailable(mInterstitialAdUnitId)) {
                Logger2.info("AdmobInterstitial: restart preloader");
                mPreloadStarted = false;
                loadInterstitial(activity);
                return;
            }
        }

        if (mPreloadStarted) {
            Logger2.info("AdmobInterstitial: was already mPreloadStarted");
            // An available ad is taken on the UI thread, which sets the loaded flag.
            if (InterstitialAdPreloader.isAdAvailable(mInterstitialAdUnitId)) {
                Logger2.info("AdmobInterstitial: Ad is preloaded and available");
                pollAdOnUiThread(activity);
            } else {
                Logger2.info("AdmobInterstitial: Ad is not preloaded, do nothing and continue waiting");
                mInterstitialWaiting = true;
            }
            return;
        }

        // Both flags are set before the start is posted, so a second call made before the runnable
        // runs finds the instance busy and returns.
        mPreloadStarted = true;
        mInterstitialWaiting = true;

        // This calls the activity's own runOnUiThread, not the static helper, so activity must be
        // non-null on this path.
        activity.runOnUiThread(() -> {
            PreloadListener listener = new PreloadListener(this, activity);
            Logger2.info("AdmobInterstitial: before calling preloader.start");
            final PreloadConfiguration configuration = new PreloadConfiguration.Builder(mInterstitialAdUnitId)
                        .build();
            // Each start creates a new PreloadListener bound to this instance and activity.
            // Success and failure arrive through it.
            boolean result = InterstitialAdPreloader.start(mInterstitialAdUnitId, configuration, listener);
            Logger2.info("AdmobInterstitial: after calling preloader.start, started result: " + result);
        });
    }

    public void show(Activity activity, InterstitialListener listener, AdmobInterstitialAd displayListener)
    {
        // The listeners are stored before display so the full-screen callbacks attached in pollAd
        // can find them. show expects pollAd to have cached an ad in mLoadedAdView.
        mListener=listener;
        mDisplayListener=displayListener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoadedAd(AdmobInterstitial.this).show(activity);
                Logger2.info("AdmobInterstitial: Shown for placement: " + getAdUnitId(AdmobInterstitial.this)+" / "+ mLoadedAdView.getAdUnitId());
                // Clearing the loaded flag after show makes the instance idle again, so the
                // loadInterstitial call on dismissal or failure is not skipped. mLoadedAdView
                // itself keeps the shown ad.
                AdmobInterstitial.this.setLoaded(AdmobInterstitial.this,false);
            }
        });
    }

    /**
     * These static accessors give the anonymous callbacks and PreloadListener read and write
     * access to the instance state.
     */
    public static InterstitialListener getListener(AdmobInterstitial x) {
        return x.mListener;
    }
    public static InterstitialListener setListener(AdmobInterstitial x, InterstitialListener value) {
        x.mListener=value;
        return value;
    }
    public static AdmobInterstitialAd getDisplayListener(AdmobInterstitial x) {
        return x.mDisplayListener;
    }
    public static GSAds getGsAds(AdmobInterstitial x) {
        return x.mGsAds;
    }
    public static InterstitialAd getLoadedAd(AdmobInterstitial x) { return x.mLoadedAdView; }
    public static String getAdUnitId(AdmobInterstitial x) { return x.mInterstitialAdUnitId; }
    public static boolean isLoaded(AdmobInterstitial x) {
        return x.mInterstitialLoaded;
    }
    public static boolean setLoaded(AdmobInterstitial x, boolean value) {
        x.mInterstitialLoaded = value;
        return value;
    }
    /**
     * A preloaded-ad notification is routed through the UI-thread helper, so pollAd always runs on
     * the main thread when an activity is given.
     */
    public static void pollAdWhenPreloaded(AdmobInterstitial x, Activity activity) {
        x.pollAdOnUiThread(activity);
    }
    public static String setLastError(AdmobInterstitial x, String value) {
        x.mLastError=value;
        return value;
    }
    public static boolean setWaiting(AdmobInterstitial x,boolean value)
    {
        x.mInterstitialWaiting=value;
        return value;
    }

    public GSAds mGsAds;
}
