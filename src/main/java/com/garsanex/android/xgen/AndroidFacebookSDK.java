package com.garsanex.android.xgen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity's hooks for the Facebook SDK. The shell hands it only its lifecycle, so there is
 * nothing more to do here.
 */
public class AndroidFacebookSDK
{
    public static void onCreate(Context context, Bundle savedInstanceState)
    {
    }

    public static void onSaveInstanceState(Bundle outState)
    {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public static void onResume()
    {
    }

    public static void onPause()
    {
    }

    public static void onDestroy()
    {
    }
}
