package com.jalnolix.gsads;

/**
 * Told when the preroll video that GSAds.ShowPreroll started has ended (or could not start).
 */
public interface PrerollListener {
    void onPrerollEnded(boolean shown);
}
