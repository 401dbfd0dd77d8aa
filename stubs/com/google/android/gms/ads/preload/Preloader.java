// Stand-in for Google Mobile Ads (an AAR), outside code: the part the rewarded and interstitial
// preloaders share. It keeps one ad loaded per ad unit and loads the next when it is taken; it
// fills while the preloader's say-so `fill` is true, else it reports no fill.
package com.google.android.gms.ads.preload;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class Preloader<T> {
    private final Map<String, PreloadCallbackV2> callbacks = new HashMap<>();
    private final Map<String, T> loaded = new HashMap<>();
    private final Function<String, T> newAd;
    private final BooleanSupplier fill;

    public Preloader(Function<String, T> newAd, BooleanSupplier fill) {
        this.newAd = newAd;
        this.fill = fill;
    }

    public synchronized boolean start(String adUnitId, PreloadCallbackV2 callback) {
        callbacks.put(adUnitId, callback);
        preload(adUnitId);
        return true;
    }

    private void preload(String adUnitId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PreloadCallbackV2 callback;
            boolean filled = fill.getAsBoolean();
            synchronized (this) {
                callback = callbacks.get(adUnitId);
                if (callback == null)
                    return;
                if (filled)
                    loaded.put(adUnitId, newAd.apply(adUnitId));
            }
            if (filled)
                callback.onAdPreloaded(adUnitId, new ResponseInfo());
            else
                callback.onAdFailedToPreload(adUnitId, new AdError(AdRequest.ERROR_CODE_NO_FILL, "No fill", "stand-in"));
        });
    }

    public synchronized boolean isAdAvailable(String adUnitId) {
        return loaded.containsKey(adUnitId);
    }

    public synchronized T pollAd(String adUnitId) {
        T ad = loaded.remove(adUnitId);
        if (ad != null)
            preload(adUnitId);
        return ad;
    }

    public synchronized void destroy(String adUnitId) {
        callbacks.remove(adUnitId);
        loaded.remove(adUnitId);
    }
}
