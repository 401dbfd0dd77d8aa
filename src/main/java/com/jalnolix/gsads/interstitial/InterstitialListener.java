/*
 * Callback for an interstitial loading, failing with a reason, or closing.
 */
package com.jalnolix.gsads.interstitial;

public interface InterstitialListener {
    void onAdLoaded();
    void onAdFailed(String reason);
    void onAdClosed();
}
