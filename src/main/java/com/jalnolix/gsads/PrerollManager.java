package com.jalnolix.gsads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Logger2;

/**
 * Holds the preroll video that settings enable and plays it with the device's video player; its
 * end comes back through onActivityResult or GSAds.PrerollEnded.
 */
public class PrerollManager {
    public GSAds ads;
    public Activity activity;
    public String path;
    /**
     * Callback of the show in progress, null when none waits; onEnded clears it, so a repeated end
     * report calls nobody.
     */
    public PrerollListener listener;

    public PrerollManager(GSAds ads, Activity activity) {
        this.ads = ads;
        this.activity = activity;
        this.path = "";
    }

    public void enable(String path) {
        // A null path becomes "", so isAvailable can call isEmpty without a null check.
        this.path = path == null ? "" : path;
    }

    public String getPath() {
        return path;
    }

    public boolean isAvailable() {
        return AdsSettings.prerollEnabled && !path.isEmpty();
    }

    // The video's file name, as the stats report it.
    public String getStatsName(String path) {
        // "/sdcard/ads/intro.mp4" gives "intro.mp4"; with no slash, lastIndexOf is -1, +1 is 0,
        // and the whole string is returned.
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    public void show(Activity activity, PrerollListener callback) {
        if (!isAvailable()) {
            callback.onPrerollEnded(false);
            return;
        }
        listener = callback;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), "video/*");
            // This request code is what lets onActivityResult tell the player's return from other
            // results.
            activity.startActivityForResult(intent, AdsSettings.secondaryRequestCode);
            ads.ShownPreroll(path);
        } catch (Exception e) {
            Logger2.warn("GSAds: preroll can't start: " + e.getMessage());
            // Cleared so a later onEnded cannot report this failed start as shown.
            listener = null;
            callback.onPrerollEnded(false);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AdsSettings.secondaryRequestCode)
            onEnded();
    }

    public void onEnded() {
        // Read and cleared before the call, so a callback that starts another preroll is not
        // cleared afterwards.
        PrerollListener callback = listener;
        listener = null;
        if (callback != null)
            callback.onPrerollEnded(true);
    }
}
