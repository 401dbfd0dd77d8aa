package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * The activity's hooks for a second store's purchases. The shell hands it only the activity's
 * lifecycle, so there is nothing more to do here, and it takes no key.
 */
public class PWPurchaseManager
{
    public static void onCreate(Activity activity) {}

    public static void onStart(Activity activity) {}

    public static void onRestart(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static void onDestroy(Activity activity) {}

    public static void onNewIntent(Activity activity, Intent intent) {}

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
    {
        return false;
    }
}
