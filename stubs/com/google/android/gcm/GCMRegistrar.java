/*
 * Checks the device and the manifest, sends GCM register and unregister intents, and keeps the
 * registration state in private preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Stand-in for the GCM client library's registrar (not served here as a plain jar). The device
 * checks, the manifest checks and the registration state are done here for real; register and
 * unregister send their request to Google's service package, which this machine does not have.
 */
public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * The app must declare its C2D_MESSAGE permission and a receiver for GCM messages.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        Intent receive = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(receive, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for action " + ACTION_RECEIVE);
        }
    }

    public static void register(Context context, String... senderIds) {
        context.startService(new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GSF_PACKAGE)
                .putExtra("app", context.getPackageName()).putExtra("sender", String.join(",", senderIds)));
    }

    public static void unregister(Context context) {
        context.startService(new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage(GSF_PACKAGE)
                .putExtra("app", context.getPackageName()));
    }

    /**
     * The stored id is returned as is, whereas the real library also returns empty once the app's
     * version has changed since the id was stored.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString("regId", "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString("regId", registrationId).apply();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean("onServer", flag).apply();
    }

    /**
     * The flag stays true here until it is cleared, whereas the real library also lets it expire
     * after a lifespan.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean("onServer", false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
