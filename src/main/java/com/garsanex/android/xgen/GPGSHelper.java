package com.garsanex.android.xgen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The activity's hooks for Google Play Games sign-in (lifecycle only), and the check that Google
 * Play services are on the device, which push registration needs.
 */
public class GPGSHelper
{
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public GPGSHelper(Activity activity)
    {
    }

    public void onStart(Activity activity)
    {
    }

    public void onStop()
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * True when Google Play services are installed and enabled. Otherwise, with showDialog, the
     * user is told that the feature needs them.
     */
    public static boolean checkGooglePlayServicesAvailability(Activity activity, boolean showDialog)
    {
        boolean available;
        try {
            available = activity.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            available = false;
        }
        if (!available) {
            Log.w("XGEN", "GPGSHelper-> Google Play services are not available");
            if (showDialog) {
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setMessage("This feature needs Google Play services, which are missing or disabled on this device.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show());
            }
        }
        return available;
    }
}
