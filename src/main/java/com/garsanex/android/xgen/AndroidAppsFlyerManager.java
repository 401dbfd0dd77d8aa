package com.garsanex.android.xgen;

import android.app.Application;
import android.util.Log;

/**
 * The shell's hooks for install attribution: the application at start, the activity's creation,
 * and each new push token (which attribution uses to track uninstalls). No attribution SDK is
 * linked into this build, so the lifecycle hooks do nothing and the token is only logged.
 */
public class AndroidAppsFlyerManager
{
    public static void init(Application application)
    {
    }

    public static void onCreate()
    {
    }

    public static void onTokenRefresh(String token)
    {
        Log.d("XGEN", "AndroidAppsFlyerManager-> push token for uninstall tracking: " + token);
    }
}
