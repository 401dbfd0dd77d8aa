// Stand-in for Google Mobile Ads (an AAR), outside code: a loaded interstitial. Shown, it reports its show
// and then its dismissal, or, while the run's say-so `showError` is set, that it failed to show.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {
    public static volatile String showError = null;
    private final String adUnitId;
    private FullScreenContentCallback callback;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return new ResponseInfo(); }

    public void setOnPaidEventListener(OnPaidEventListener listener) {}

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (showError != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(0, showError, "com.google.android.gms.ads"));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
