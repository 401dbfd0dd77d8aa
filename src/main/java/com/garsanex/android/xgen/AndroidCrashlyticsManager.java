package com.garsanex.android.xgen;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** Crash reporting: switched on or off once, when the activity is created. */
public class AndroidCrashlyticsManager
{
    public static void initializeCrashlytics(Activity activity, boolean enabled)
    {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }
}
