/*
 * Creates the mediator's NativeAd and its FacebookNativeListener, then sets nativeReady;
 * initNative posts it to the UI thread.
 */
package com.jalnolix.gsads.mediators.fb;

import android.app.Activity;

import com.facebook.ads.NativeAd;

public class FacebookNativeInitializer implements Runnable {
    public final FacebookMediator mediator;
    public final Activity activity;

    public FacebookNativeInitializer(FacebookMediator mediator, final Activity activity) {
        this.mediator = mediator;
        this.activity = activity;
    }
    public void run() {
        mediator.nativeAd = new NativeAd(activity, mediator.nativePlacementId);
        // The listener keeps this initializer so it can reach the mediator and the activity later.
        mediator.nativeListener = new FacebookNativeListener(this);
        mediator.nativeReady = true;
    }
}
