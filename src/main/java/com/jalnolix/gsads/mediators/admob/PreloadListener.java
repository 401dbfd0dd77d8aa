/*
 * Receives the preloader's callbacks for one AdmobInterstitial and its activity. A failure records
 * the last error and returns the interstitial to idle so a later loadInterstitial can try again. A
 * success polls the ad into the interstitial unless one is already cached. Exhaustion is only
 * logged.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnolix.gsservices.utils.Logger2;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.preload.PreloadCallbackV2;

public class PreloadListener extends PreloadCallbackV2 {
    public final AdmobInterstitial fInterstitial;
    public final Activity fActivity;

    public PreloadListener(AdmobInterstitial interstitial, Activity activity) {
        super();
        fInterstitial = interstitial;
        fActivity = activity;
    }

    @Override
    public void onAdFailedToPreload(@NonNull String adUnitId, @NonNull AdError adError) {
        // The default "UNKNOWN" is overwritten only for the four codes tested below; any other
        // code keeps it.
        AdmobInterstitial.setLastError(fInterstitial,"UNKNOWN");
        String humanReadableError = "unknown";
        if (adError.getCode()==AdRequest.ERROR_CODE_INTERNAL_ERROR) {
            AdmobInterstitial.setLastError(fInterstitial, "AdRequest.ERROR_CODE_INTERNAL_ERROR");
            humanReadableError = "AdRequest.ERROR_CODE_INTERNAL_ERROR - Something happened internally; for instance, an invalid response was received from the ad server";
        }
        else if (adError.getCode()==AdRequest.ERROR_CODE_INVALID_REQUEST) {
            AdmobInterstitial.setLastError(fInterstitial, "AdRequest.ERROR_CODE_INVALID_REQUEST");
            humanReadableError = "AdRequest.ERROR_CODE_INVALID_REQUEST - The ad request was invalid; for instance, the ad unit ID was incorrect";
        }
        else if (adError.getCode()==AdRequest.ERROR_CODE_NETWORK_ERROR) {
            AdmobInterstitial.setLastError(fInterstitial, "AdRequest.ERROR_CODE_NETWORK_ERROR");
            humanReadableError = "AdRequest.ERROR_CODE_NETWORK_ERROR - The ad request was unsuccessful due to network connectivity";
        }
        else if (adError.getCode()==AdRequest.ERROR_CODE_NO_FILL) {
            AdmobInterstitial.setLastError(fInterstitial, "AdRequest.ERROR_CODE_NO_FILL");
            humanReadableError = "AdRequest.ERROR_CODE_NO_FILL - The ad request was successful, but no ad was returned due to lack of ad inventory";
        }
        Logger2.info("AdmobInterstitial: onAdFailedToPreload: "+adError.getCode()+": "+humanReadableError+" ("+adError.getMessage()+")");
        // Clearing both flags makes the instance idle while mPreloadStarted stays true. The next
        // loadInterstitial then takes the restart path if no ad is available.
        AdmobInterstitial.setLoaded(fInterstitial,false);
        AdmobInterstitial.setWaiting(fInterstitial,false);

    }

    @Override
    public void onAdPreloaded(@NonNull String adUnitId, @Nullable ResponseInfo responseInfo) {
        Logger2.info("AdmobInterstitial: onAdPreloaded: " + adUnitId);
        // An ad that arrives while one is cached stays in the preloader. The loadInterstitial that
        // follows a display can pick it up.
        if (AdmobInterstitial.isLoaded(fInterstitial)) {
            Logger2.info("AdmobInterstitial: mInterstitialLoaded is true (ad is already cached), ignoring new preloaded ad");
            return;
        }
        AdmobInterstitial.pollAdWhenPreloaded(fInterstitial,fActivity);
    }

    @Override
    public void onAdsExhausted(@NonNull String adUnitId) {
        // The flags are left unchanged here.
        Logger2.info("AdmobInterstitial: onAdsExhausted: " + adUnitId);
    }
}
