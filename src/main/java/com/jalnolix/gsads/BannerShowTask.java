package com.jalnolix.gsads;

import com.jalnolix.gsads.banners.BannerMessageListener;

/**
 * Attaches the active banner to the banner container, on the UI thread.
 */
public class BannerShowTask implements Runnable {
    public final GSAds ads;
    public final BannerMessageListener listener;

    public BannerShowTask(GSAds ads, BannerMessageListener listener) {
        this.ads = ads;
        this.listener = listener;
    }

    @Override
    public void run() {
        GSAds.attachActiveBanner(ads, listener);
    }
}
