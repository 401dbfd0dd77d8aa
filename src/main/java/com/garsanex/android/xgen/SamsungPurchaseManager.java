package com.garsanex.android.xgen;

import android.app.Activity;

/** The activity's hook for Samsung store purchases: only its creation, so nothing more to do. */
public class SamsungPurchaseManager
{
    public static void onCreate(Activity activity, boolean testMode) {}
}
