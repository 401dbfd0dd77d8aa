package com.garsanex.android.xgen;

import android.content.Intent;

/** The activity's hook for the VK SDK: only activity results, so nothing more to do. */
public class AndroidVkSDK
{
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
