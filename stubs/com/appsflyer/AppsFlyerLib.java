// Stand-in for AppsFlyer's SDK (an AAR), outside code: once started, it reports to the listener the
// attribution a run gives (`conversion`, or the reason `conversionFailure`; `appOpen`), on the main
// thread; it keeps the uninstall token; the id is a random UUID kept in the app's preferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    public static volatile Map<String, Object> conversion;
    public static volatile String conversionFailure;
    public static volatile Map<String, String> appOpen;
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener listener;
    private String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        return this;
    }

    public void start(Context context) {
        AppsFlyerConversionListener to = listener;
        Map<String, Object> data = conversion;
        String failure = conversionFailure;
        Map<String, String> link = appOpen;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null) to.onConversionDataSuccess(data);
            else if (failure != null) to.onConversionDataFail(failure);
            if (link != null) to.onAppOpenAttribution(link);
        });
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("uid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uid", id).apply();
        }
        return id;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }
}
