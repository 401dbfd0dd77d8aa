/*
 * Contract for one banner: set the refresh seconds, request an ad for a placement, load it, show
 * it in a container, and report its height.
 */
package com.jalnolix.gsads.banners;

import android.view.ViewGroup;

public interface BannerHandler {
    void setRefreshInterval(int seconds);
    void requestAd(String bannerPlacement, BannerEventListener listener);
    void load();
    void show(ViewGroup bannerContainer, BannerMessageListener listener);
    int getHeight();
}
