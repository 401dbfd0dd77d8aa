// Stand-in for Google Mobile Ads (an AAR), outside code: told what a preloader loaded.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class PreloadCallbackV2 {
    public void onAdPreloaded(String adUnitId, ResponseInfo responseInfo) {}
    public void onAdFailedToPreload(String adUnitId, AdError adError) {}
    public void onAdsExhausted(String adUnitId) {}
}
