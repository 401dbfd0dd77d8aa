/*
 * Callback for a banner being shown, not shown with a reason, or hidden.
 */
package com.jalnolix.gsads.banners;

public interface BannerMessageListener {
    void onDisplayed();
    void onNotDisplayed(String reason);
    void onHidden();
}
