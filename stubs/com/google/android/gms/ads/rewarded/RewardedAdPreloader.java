// Stand-in for Google Mobile Ads (an AAR), outside code: keeps rewarded ads loaded (see Preloader);
// the run's say-so `fill` (true by default) decides whether they fill.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.preload.Preloader;

public class RewardedAdPreloader {
    public static volatile boolean fill = true;
    private static final Preloader<RewardedAd> preloader = new Preloader<>(RewardedAd::new, () -> fill);

    public static boolean start(String adUnitId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        return preloader.start(adUnitId, callback);
    }

    public static boolean isAdAvailable(String adUnitId) { return preloader.isAdAvailable(adUnitId); }

    public static RewardedAd pollAd(String adUnitId) { return preloader.pollAd(adUnitId); }

    public static void destroy(String adUnitId) { preloader.destroy(adUnitId); }
}
