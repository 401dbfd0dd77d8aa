// Stand-in for Google Mobile Ads (an AAR), outside code: the SDK's start; it reports no mediation adapters.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class MobileAds {
    static List<String> testDeviceIds = new ArrayList<>();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        testDeviceIds = configuration.testDeviceIds;
    }

    /**
     * A fixed string here, whereas the real SDK reports its version as a VersionInfo object.
     */
    public static String getVersion() { return "stand-in"; }
}
