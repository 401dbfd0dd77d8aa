/*
 * Keeps at most one rewarded ad and one interstitial, each with a loaded flag and the time it was
 * stored. set methods store the ad and stamp the time; get and has methods first drop the entry
 * when its age exceeds an AdsSettings limit or the ad reports itself expired, then report what is
 * left. Only the timestamps are read and written under the static locks.
 */
package com.jalnolix.gsads.utils;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AdStateCache {

    public static final Object rewardedLock = new Object();
    public static final Object interstitialLock = new Object();

    public RewardedInstance rewardedAd;

    public boolean rewardedLoaded;
    public InterstitialProvider interstitialAd;
    public boolean interstitialLoaded;

    /**
     * Null means nothing is stored, which makes the age 0, so an empty entry never ages out.
     */
    public Long rewardedTime;
    public Long interstitialTime;

    public List<String> events = new LinkedList<>();
    public GSAds ads;

    public AdStateCache(GSAds ads) {
        this.ads = ads;
        clearRewarded();
        clearInterstitial();
    }

    /**
     * Whole seconds since setRewarded, truncated; 0 when cleared.
     */
    public long rewardedAgeSeconds() {
        synchronized (rewardedLock) {
            if (rewardedTime != null)
                return (Calendar.getInstance().getTimeInMillis() - rewardedTime) / 1000;
            return 0;
        }
    }

    public long interstitialAgeSeconds() {
        synchronized (interstitialLock) {
            if (interstitialTime != null)
                return (Calendar.getInstance().getTimeInMillis() - interstitialTime) / 1000;
            return 0;
        }
    }


    public void clearRewarded() {
        this.rewardedAd = null;
        synchronized (rewardedLock) {
            rewardedTime = null;
        }
        rewardedLoaded = false;
    }

    public void clearInterstitial() {
        this.interstitialAd = null;
        synchronized (interstitialLock) {
            interstitialTime = null;
        }
        interstitialLoaded = false;
    }

    public void resetInterstitial() {
        clearInterstitial();
    }

    public void onRewardedDismissed(RewardedInstance instance) {
        clearRewarded();
    }

    public RewardedInstance getRewarded() {
        if (!AdsSettings.cacheEnabled)
            return null;

        // get and has use different limits: maxCacheTime here, maxFailedTime in hasRewarded.
        if (rewardedAgeSeconds() > AdsSettings.maxCacheTime)
            clearRewarded();

        if (rewardedAd != null && rewardedAd.isExpired())
            clearRewarded();

        return this.rewardedAd;
    }


    /**
     * Gated by autoRetryEnabled and cacheRetryInterval rather than the rewarded settings.
     */
    public InterstitialProvider getInterstitial() {
        if (!AdsSettings.autoRetryEnabled)
            return null;

        if (interstitialAgeSeconds() > AdsSettings.cacheRetryInterval)
            clearInterstitial();

        if (interstitialAd != null && interstitialAd.isExpired())
            clearInterstitial();

        return this.interstitialAd;
    }

    public boolean hasRewarded() {

        if (!AdsSettings.cacheEnabled)
            return false;

        if (rewardedAgeSeconds() > AdsSettings.maxFailedTime)
            clearRewarded();

        // Reports only the loaded flag, which setRewarded can set false while still storing an ad.
        if (rewardedLoaded)
            return true;

        return false;
    }

    public boolean hasInterstitial() {
        if (!AdsSettings.autoRetryEnabled)
            return false;

        if (interstitialAgeSeconds() > AdsSettings.gsCacheMinTime)
            clearInterstitial();

        if (interstitialLoaded)
            return true;

        return false;
    }

    /**
     * The time is stamped even when status is false, so a failed load also starts the age clock
     * the has and get checks use.
     */
    public void setRewarded(boolean status, RewardedInstance ad) {
        rewardedLoaded = status;
        rewardedAd = ad;
        synchronized (rewardedLock) {
            rewardedTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    public void setInterstitial(boolean status, InterstitialProvider ad) {
        interstitialLoaded = status;
        interstitialAd = ad;
        synchronized (interstitialLock) {
            interstitialTime = Calendar.getInstance().getTimeInMillis();
        }
    }


}
