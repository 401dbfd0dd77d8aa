package com.jalnolix.gsads.rewarded;

/**
 * Only one of completed, skipped or failed follows a show.
 */
public interface RewardedCallback {
    void onStarted(); // called when ad displayed.
    void onCompleted(); // called when ad successfully completed
    void onSkipped(); // called when ad successfully closed after skip or interrupt
    void onFailed(String error); // called when some error occured.
}
