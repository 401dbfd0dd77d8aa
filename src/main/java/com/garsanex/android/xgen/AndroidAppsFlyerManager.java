package com.garsanex.android.xgen;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.jalnolix.gsservices.GameServices;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The shell's hooks for install attribution: the application at start, the activity's creation,
 * and each new push token (which attribution uses to track uninstalls). AppsFlyer's reports go to
 * the game-services SDK as the shell holds it (created by initGIAds), with AppsFlyer's id first.
 */
public class AndroidAppsFlyerManager
{
    private static final String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static Application mApplication;

    /** Hands a report to the SDK, told AppsFlyer's id first; nothing while initGIAds has not created it. */
    private static void handOn(Consumer<GameServices> report)
    {
        GameServices services = AndroidVideoAdvertisementManager.getGiServices(false);
        if (services != null)
            report.accept(services.setAfid(AppsFlyerLib.getInstance().getAppsFlyerUID(mApplication)));
    }

    public static void init(Application application)
    {
        mApplication = application;
        AppsFlyerLib.getInstance().init(DEV_KEY, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                Map<String, String> conversion = new HashMap<>();
                for (Map.Entry<String, Object> entry : data.entrySet())
                    conversion.put(entry.getKey(), Objects.toString(entry.getValue(), null));
                handOn(services -> services.setConversion(conversion));
            }

            @Override
            public void onConversionDataFail(String error) {
                handOn(services -> services.onConversionFailed(error));
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attribution) {
                handOn(services -> services.setAppOpenAttribution(attribution));
            }

            @Override
            public void onAttributionFailure(String error) {
                Log.d("XGEN", "AndroidAppsFlyerManager-> app-open attribution failed: " + error);
            }
        }, application);
    }

    public static void onCreate()
    {
        AppsFlyerLib.getInstance().start(mApplication);
    }

    public static void onTokenRefresh(String token)
    {
        Log.d("XGEN", "AndroidAppsFlyerManager-> push token for uninstall tracking: " + token);
        AppsFlyerLib.getInstance().updateServerUninstallToken(mApplication, token);
    }
}
