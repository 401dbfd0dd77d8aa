/*
 * Creates a FacebookBannerAd for each activity, passing the BannerManager's GSAds, this provider
 * and the placement id it was built with.
 */
package com.jalnolix.gsads.mediators.fb.banners;

import android.app.Activity;

import com.jalnolix.gsads.banners.BannerHandler;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.banners.BannerProvider;
import com.jalnolix.gsads.mediators.fb.FacebookMediator;

public class FacebookBannerProvider implements BannerProvider {
    private FacebookMediator settings;
    private BannerManager adsProvider;
    private String placementId;

    public FacebookBannerProvider(BannerManager adsProvider,
                                  FacebookMediator settings, String placementId) {
        this.adsProvider = adsProvider;
        this.settings = settings;
        this.placementId = placementId;
    }

    @Override
    public BannerHandler createBanner(Activity activity) {
        return new FacebookBannerAd(adsProvider.getGsAds(), this, activity, placementId);
    }

    @Override
    public String getName() {
        // Each banner reports this name as the network in its stats and click tracking events.
        return "FB-B";
    }
}
