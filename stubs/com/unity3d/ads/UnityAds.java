// Stand-in for Unity Ads 4 (an AAR), outside code: the SDK starts, loads a placement while the run's
// say-so `fill` is true (the default, else no fill), and a show of a loaded placement ends as the
// say-so `showState` tells (completed by default); a placement that is not loaded fails to show.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }
    public enum UnityAdsLoadError { INTERNAL_ERROR, NO_FILL }
    public enum UnityAdsShowError { NOT_READY }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    public static volatile boolean fill = true;
    public static volatile UnityAdsShowCompletionState showState = UnityAdsShowCompletionState.COMPLETED;
    private static final Set<String> loaded = new HashSet<>();

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        post(() -> {
            if (fill) {
                synchronized (loaded) { loaded.add(placementId); }
                listener.onUnityAdsAdLoaded(placementId);
            } else
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        post(() -> {
            boolean ready;
            synchronized (loaded) { ready = loaded.remove(placementId); }
            if (!ready) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement not loaded");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, showState);
        });
    }
}
