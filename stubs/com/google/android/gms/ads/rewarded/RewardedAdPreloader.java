// Stand-in for Google Mobile Ads (an AAR), outside code: keeps one rewarded ad loaded per ad unit and loads
// the next when it is taken. It fills while the run's say-so `fill` is true (the default), else it
// reports no fill.
package com.google.android.gms.ads.rewarded;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.HashMap;
import java.util.Map;

public class RewardedAdPreloader {
    public static volatile boolean fill = true;
    private static final Map<String, PreloadCallbackV2> callbacks = new HashMap<>();
    private static final Map<String, RewardedAd> loaded = new HashMap<>();

    public static synchronized boolean start(String adUnitId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        callbacks.put(adUnitId, callback);
        preload(adUnitId);
        return true;
    }

    private static void preload(String adUnitId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PreloadCallbackV2 callback;
            synchronized (RewardedAdPreloader.class) {
                callback = callbacks.get(adUnitId);
                if (callback == null)
                    return;
                if (fill)
                    loaded.put(adUnitId, new RewardedAd(adUnitId));
            }
            if (fill)
                callback.onAdPreloaded(adUnitId, new ResponseInfo());
            else
                callback.onAdFailedToPreload(adUnitId, new AdError(AdRequest.ERROR_CODE_NO_FILL, "No fill", "stand-in"));
        });
    }

    public static synchronized boolean isAdAvailable(String adUnitId) {
        return loaded.containsKey(adUnitId);
    }

    public static synchronized RewardedAd pollAd(String adUnitId) {
        RewardedAd ad = loaded.remove(adUnitId);
        if (ad != null)
            preload(adUnitId);
        return ad;
    }

    public static synchronized void destroy(String adUnitId) {
        callbacks.remove(adUnitId);
        loaded.remove(adUnitId);
    }
}
