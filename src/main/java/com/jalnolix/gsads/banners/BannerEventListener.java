/*
 * Callback for banner event strings and a notification that the banner loaded.
 */
package com.jalnolix.gsads.banners;

public interface BannerEventListener {
    void onEvent(String event);
    void onLoaded();
}
