/*
 * Callback receiving either an error string or a ready InterstitialProvider.
 */
package com.jalnolix.gsads.interstitial;

public interface InterstitialCallback {
    void onError(String error);
    void onAdReady(InterstitialProvider ad);
}
