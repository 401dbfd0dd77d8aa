/*
 * Callback pair reporting whether a rewarded instance loaded or failed.
 */
package com.jalnolix.gsads.rewarded;

public interface RewardedLoadListener {
    void onLoaded(RewardedInstance instance);
    void onLoadFailed(String errorMessage);
}
