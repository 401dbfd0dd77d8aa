/*
 * Loads and plays a Facebook rewarded video from a server-side bid string, translating the SDK's
 * listener events into RewardedCallback and GSAds notifications. The constructor creates the
 * RewardedVideoAd and its listener. load runs on the host activity's UI thread to attach audience
 * hints and load the ad with the bid. show stores the callback and GSAds that later events report
 * to. State passes through shared fields: onLoggingImpression sets forceSuccess,
 * onRewardedVideoCompleted sets videoCompleted, and onAdClicked sets rewarded, while each terminal
 * event clears the callback or load listener it used.
 */
package com.jalnolix.gsads.mediators.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.ExtraHints;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.Calendar;

public class FbRewardedDisplayer implements RewardedInstance {
    public FacebookMediator integration;
    public RewardedWaterfall slot;
    public RewardedAdapter bidder;
    public RewardedVideoAd videoAd;
    public RewardedVideoAdListener videoAdListener;
    public RewardedCallback callback;
    public GSAds gsAds;
    public boolean forceSuccess;
    public AdLoadCallback loadListener = null;
    public boolean rewarded;
    /**
     * The ad markup from the auction, handed to loadAd through withBid.
     */
    public String bid;
    /**
     * Taken once at construction; isExpired measures age from it.
     */
    public long createdAtMillis;
    public boolean videoCompleted;

    public FbRewardedDisplayer(FacebookMediator integration,RewardedWaterfall slot,RewardedAdapter bidder,String bid){
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
        this.bid = bid;
        rewarded = false;
        videoCompleted =false;
        createdAtMillis = Calendar.getInstance().getTimeInMillis();
        // If anything here throws, videoAd or videoAdListener stays null. load and show catch the
        // resulting exceptions, log them and report a failure.
        try {
            AdSettings.addTestDevice(AdsSettings.testDeviceId);
            this.videoAd = new RewardedVideoAd(this.integration.getHostActivity(), integration.getPlacementId());
            final FbRewardedDisplayer displayer = this;
            this.videoAdListener = new RewardedVideoAdListener() {
                @Override
                public void onAdClicked(Ad ad) {
                    Logger2.debug("onAdClicked");
                    // rewarded is set here, on a click, and nowhere else in this class; it is
                    // passed as the reward flag to every DisplayerFinished call.
                    setRewarded(FbRewardedDisplayer.this, true);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Logger2.debug("onAdLoaded");
                    // The load listener is cleared after firing, so a later onError during display
                    // does not report a load failure for an ad that already loaded.
                    if (getLoadListener(FbRewardedDisplayer.this) != null) {
                        getLoadListener(FbRewardedDisplayer.this).onLoaded();
                    }
                    setLoadListener(FbRewardedDisplayer.this,null);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Logger2.debug("onError");
                    // A callback exists only after show, so this branch handles errors during
                    // display; errors during loading fall through to the load listener below.
                    if (getCallback(FbRewardedDisplayer.this)!=null) {
                        // Once an impression has been logged, the error is reported to the caller
                        // as a completed view and to GSAds as a successful display.
                        if (isForceSuccess(FbRewardedDisplayer.this)){
                            Logger2.debug("onError - overriding error with success");
                            if (getCallback(FbRewardedDisplayer.this) != null)
                                getCallback(FbRewardedDisplayer.this).onCompleted();
                            if (getGsAds(FbRewardedDisplayer.this) != null)
                                getGsAds(FbRewardedDisplayer.this).DisplayerFinished(displayer, true,isRewarded(FbRewardedDisplayer.this));
                            setCallback(FbRewardedDisplayer.this, null);
                        } else {
                            // Without an impression, the failure goes to the callback, GSAds is
                            // told the display failed, and the integration is reported as failed
                            // under "FB".
                            getCallback(FbRewardedDisplayer.this).onFailed(adError.getErrorMessage());
                            if (getGsAds(FbRewardedDisplayer.this) != null)
                                getGsAds(FbRewardedDisplayer.this).DisplayerFinished(displayer, false, isRewarded(FbRewardedDisplayer.this));
                            setCallback(FbRewardedDisplayer.this, null);
                            //only report fail when not success overriden
                            getGsAds(FbRewardedDisplayer.this).Failed(getIntegration(FbRewardedDisplayer.this), "FB");
                        }
                    }
                    if (getLoadListener(FbRewardedDisplayer.this) != null) {
                        getLoadListener(FbRewardedDisplayer.this).onFailed(adError.getErrorMessage());
                    }
                    setLoadListener(FbRewardedDisplayer.this,null);
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger2.debug("onLoggingImpression");
                    // onStarted is sent at the first logged impression, not when show is called.
                    if (getCallback(FbRewardedDisplayer.this)!=null) {
                        getCallback(FbRewardedDisplayer.this).onStarted();
                    }
                    setForceSuccess(FbRewardedDisplayer.this, true); //after the impression, later errors are reported as success
                }

                @Override
                public void onRewardedVideoClosed() {
                    Logger2.debug("onRewardedVideoClosed");
                    if (getCallback(FbRewardedDisplayer.this) != null) {
                        // Closing after an impression counts as completed and closing before one
                        // as skipped. GSAds receives videoCompleted instead, so its success flag
                        // can differ from the callback's outcome.
                        if (isForceSuccess(FbRewardedDisplayer.this))
                            getCallback(FbRewardedDisplayer.this).onCompleted();
                        else
                            getCallback(FbRewardedDisplayer.this).onSkipped();
                    }
                    if (getGsAds(FbRewardedDisplayer.this) != null)
                        getGsAds(FbRewardedDisplayer.this).DisplayerFinished(displayer, isVideoCompleted(FbRewardedDisplayer.this), isRewarded(FbRewardedDisplayer.this));
                    setCallback(FbRewardedDisplayer.this, null);
                }

                @Override
                public void onRewardedVideoCompleted() {
                    Logger2.debug("onRewardedVideoCompleted");
                    // Only recorded here; it is read when the video is closed.
                    setVideoCompleted(FbRewardedDisplayer.this, true);
                }
            };
        } catch (Exception e) {
            Logger2.error("Failed to init fbdisplayer: "+e.getMessage());
        }
    }

    @Override
    public RewardedWaterfall getRequest() {
        return slot;
    }

    @Override
    public String getNetworkName() {
        return "";
    }

    @Override
    public String getAdUnitId() {
        return integration.getAdUnitId();
    }

    @Override
    public RewardedAdapter getAdapter() {
        return bidder;
    }

    @Override
    public boolean isExpired() {
        // Age is counted in whole seconds, truncated. If AdsSettings.maxFbCacheTime were 3600, an
        // ad 3599.9 s old would give 3599 and not be expired, while one 3600.0 s old would be.
        long time = Calendar.getInstance().getTimeInMillis();
        long diff = (time - createdAtMillis) / 1000;
        return diff >= AdsSettings.maxFbCacheTime;
    }


    @Override
    public String getPlacementId() {
        return "";
    }

    @Override
    public void load(Context context, AdLoadCallback listener) {
        // Stored before the UI-thread task runs, so onAdLoaded, onError or the catch below can
        // report to it.
        loadListener = listener;
        // The SDK calls are made on the host activity's UI thread, so load returns before the ad
        // is requested.
        integration.getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("Requesting with: "+bid);
                try {
                    // Retention is bucketed by days since install: under 3 gives "0+", 3 to 7
                    // gives "3+", and 8 or more gives "8+", so 5 days sends "3+".
                    int retention = integration.getGsAds().GetServices().getDataStore().getDaysSinceInstall();
                    String retentionValue = "0+";
                    if (retention>=3) retentionValue = "3+";
                    if (retention>=8) retentionValue = "8+";
                    // The hints are a single-quoted JSON-like string holding purchase status,
                    // organic or paid segment and the retention bucket; failing to set them is
                    // only logged, and the load still proceeds.
                    String extras = "{'iap': '"+(integration.getGsAds().GetServices().getDataStore().isPaying()?"yes":"no")+"','segment': '"+(integration.getGsAds().GetServices().getDataStore().isOrganic()?"organic":"paid")+"','retention': '"+retentionValue+"'}";
                    Logger2.debug("Setting Extra: "+extras);
                    getVideoAd(FbRewardedDisplayer.this).setExtraHints(new ExtraHints.Builder().extraData(extras).build());
                } catch (Exception e) {
                    Logger2.error("Failed to set extra hints: " + e.getMessage());
                }
                try {
                    // Any exception here, including one from a null videoAd left by a failed
                    // constructor, goes to the load listener as a failure, and the listener is
                    // then cleared.
                    getVideoAd(FbRewardedDisplayer.this).loadAd(getVideoAd(FbRewardedDisplayer.this).buildLoadAdConfig().withBid(getBid(FbRewardedDisplayer.this)).withAdListener(getVideoAdListener(FbRewardedDisplayer.this)).build());
                } catch (Exception e) {
                    Logger2.error("Failed to load ad from bid: "+e.getMessage());
                    if (getLoadListener(FbRewardedDisplayer.this) != null) {
                        getLoadListener(FbRewardedDisplayer.this).onFailed(e.getMessage());
                    }
                    setLoadListener(FbRewardedDisplayer.this,null);
                }
            }
        });
    }

    @Override
    public void show(GSAds gsAds, Activity activity, RewardedCallback callback) {
        // callback and gsAds are stored before show so that SDK listener events can reach them;
        // forceSuccess is reset so only an impression from this show turns errors into success.
        this.callback = callback;
        this.gsAds = gsAds;
        forceSuccess = false;
        try {
            getVideoAd(FbRewardedDisplayer.this).show();
        } catch (Exception e) {
            // A show that throws is reported as a failed display to both the callback and GSAds,
            // and the callback is dropped so no later event reaches it.
            Logger2.error("Failed to show ad from bid: "+e.getMessage());
            if (callback != null)
                callback.onFailed(e.getMessage());
            if (gsAds != null) {
                gsAds.DisplayerFinished(this, false, rewarded);
                gsAds.Failed(integration, "FB");
            }
            this.callback = null;
        }
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Static accessors used from the anonymous listener; each setter returns the value it stores.
     */
    public static boolean isVideoCompleted(FbRewardedDisplayer displayer) {
        return displayer.videoCompleted;
    }

    public static boolean setVideoCompleted(FbRewardedDisplayer displayer , boolean videoCompleted) {
        displayer.videoCompleted = videoCompleted;
        return videoCompleted;
    }

    public static RewardedCallback getCallback(FbRewardedDisplayer displayer) {
        return displayer.callback;
    }

    public static RewardedCallback setCallback(FbRewardedDisplayer displayer, RewardedCallback callback) {
        displayer.callback = callback;
        return callback;
    }

    public static boolean isForceSuccess(FbRewardedDisplayer displayer) {
        return displayer.forceSuccess;
    }

    public static boolean setForceSuccess(FbRewardedDisplayer displayer, boolean forceSuccess) {
        displayer.forceSuccess = forceSuccess;
        return forceSuccess;
    }

    public static GSAds getGsAds(FbRewardedDisplayer displayer) {
        return displayer.gsAds;
    }

    public static boolean isRewarded(FbRewardedDisplayer displayer) {
        return displayer.rewarded;
    }

    public static boolean setRewarded(FbRewardedDisplayer displayer, boolean rewarded) {
        displayer.rewarded = rewarded;
        return rewarded;
    }

    public static FacebookMediator getIntegration(FbRewardedDisplayer displayer) {
        return displayer.integration;
    }

    public static AdLoadCallback getLoadListener(FbRewardedDisplayer displayer) {
        return displayer.loadListener;
    }

    public static AdLoadCallback setLoadListener(FbRewardedDisplayer displayer, AdLoadCallback loadListener) {
        displayer.loadListener = loadListener;
        return loadListener;
    }

    public static String getBid(FbRewardedDisplayer displayer) {
        return displayer.bid;
    }

    public static RewardedVideoAd getVideoAd(FbRewardedDisplayer displayer) {
        return displayer.videoAd;
    }

    public static RewardedVideoAdListener getVideoAdListener(FbRewardedDisplayer displayer) {
        return displayer.videoAdListener;
    }
}
