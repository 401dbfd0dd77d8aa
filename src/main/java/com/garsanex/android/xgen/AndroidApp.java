package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * App and device facts for the analytics bridges. The advertising id is read in the background
 * on each resume and cached; until the first read it is "".
 */
public class AndroidApp
{
    private static volatile String sGoogleAID = "";
    private static volatile boolean sLimitAdTrackingIsEnabled = false;

    public static void onResume(Activity activity)
    {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    sLimitAdTrackingIsEnabled = info.isLimitAdTrackingEnabled();
                    sGoogleAID = info.getId() != null ? info.getId() : "";
                } catch (Exception e) {
                    Log.w("XGEN", "AndroidApp-> advertising id is not available: " + e);
                }
            }
        }, "AndroidApp-AID").start();
    }

    public static String getAppName(Context context)
    {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /** "" where the system does not give the device id to the app. */
    @SuppressWarnings("deprecation")
    public static String getAndroidImei()
    {
        try {
            TelephonyManager telephony = (TelephonyManager) XGenEngineStarter.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephony.getDeviceId();
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** "" where the system does not give the Wi-Fi address to the app. */
    @SuppressWarnings("deprecation")
    public static String getMacAddress()
    {
        try {
            WifiManager wifi = (WifiManager) XGenEngineStarter.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac != null ? mac : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCachedGoogleAID()
    {
        return sGoogleAID;
    }

    public static boolean getCachedLimitAdTrackingIsEnabledFlag()
    {
        return sLimitAdTrackingIsEnabled;
    }
}
