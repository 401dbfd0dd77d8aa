package com.garsanex.android.xgen;

import android.app.Activity;

/** The activity's hook for the dev-to-dev analytics service: only its creation, so nothing more to do. */
public class AndroidDev2devManager
{
    public static void onCreate(Activity activity, String appKey) {}
}
