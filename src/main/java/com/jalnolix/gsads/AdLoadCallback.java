package com.jalnolix.gsads;

/**
 * Result of loading one ad that won its auction.
 */
public interface AdLoadCallback {
    void onLoaded();
    void onFailed(String error);
}
