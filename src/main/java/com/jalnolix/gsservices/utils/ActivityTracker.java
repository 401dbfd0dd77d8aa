package com.jalnolix.gsservices.utils;

import android.app.Activity;

import com.jalnolix.gsservices.GameServices;

/**
 * Keeps the activity that is in the foreground, null while none is.
 */
public class ActivityTracker {
    public Activity current = null;

    public ActivityTracker(GameServices services) {
    }

    public void onResume(Activity activity) {
        current = activity;
    }

    public void onPause(Activity activity) {
        if (current == activity)
            current = null;
    }
}
