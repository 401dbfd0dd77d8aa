package com.garsanex.android.xgen;

import android.app.Activity;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

/**
 * The activity's hooks for expansion (OBB) packs: its lifecycle and the downloader client's
 * callbacks. Nothing in the shell starts a download, so there is nothing more to do here.
 */
public class AndroidObbPacksManager
{
    public static void onResume(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static void onDownloadStateChanged(int state) {}

    public static void onDownloadProgress(DownloadProgressInfo progress) {}

    public static void onServiceConnected(Messenger messenger) {}
}
