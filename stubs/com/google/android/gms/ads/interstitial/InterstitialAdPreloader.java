// Stand-in for Google Mobile Ads (an AAR), outside code: keeps interstitial ads loaded (see Preloader);
// the run's say-so `fill` (true by default) decides whether they fill.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.preload.Preloader;

public class InterstitialAdPreloader {
    public static volatile boolean fill = true;
    private static final Preloader<InterstitialAd> preloader = new Preloader<>(InterstitialAd::new, () -> fill);

    public static boolean start(String adUnitId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        return preloader.start(adUnitId, callback);
    }

    public static boolean isAdAvailable(String adUnitId) { return preloader.isAdAvailable(adUnitId); }

    public static InterstitialAd pollAd(String adUnitId) { return preloader.pollAd(adUnitId); }
}
