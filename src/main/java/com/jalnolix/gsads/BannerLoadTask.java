package com.jalnolix.gsads;

import com.jalnolix.gsads.banners.BannerEventListener;

/**
 * Creates a banner for a slot and requests its ad, on the UI thread.
 */
public class BannerLoadTask implements Runnable {
    public final GSAds ads;
    public final String slotName;
    public final BannerEventListener listener;

    public BannerLoadTask(GSAds ads, String slotName, BannerEventListener listener) {
        this.ads = ads;
        this.slotName = slotName;
        this.listener = listener;
    }

    @Override
    public void run() {
        GSAds.loadBannerForSlot(ads, slotName, listener);
    }
}
