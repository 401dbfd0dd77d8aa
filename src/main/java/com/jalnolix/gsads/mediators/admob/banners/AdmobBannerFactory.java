/*
 * Creates AdMob banner handlers for the banner manager. It keeps the manager, the mediator config
 * and a placement ID. Each createBanner returns a new AdmobBanner built from the manager's GSAds,
 * with this factory as its listener and the placement ID used as the ad unit ID.
 */
package com.jalnolix.gsads.mediators.admob.banners;

import android.app.Activity;

import com.jalnolix.gsads.banners.BannerHandler;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.banners.BannerProvider;
import com.jalnolix.gsads.mediators.admob.AdmobMediator;

public class AdmobBannerFactory implements BannerProvider {
    public BannerManager bannerFactory;
    public String placementId;
    public AdmobMediator config;

    public AdmobBannerFactory(BannerManager bannerFactory, AdmobMediator config, String placementId) {
        this.bannerFactory = bannerFactory;
        this.config=config;
        this.placementId = placementId;
    }

    @Override
    public String getName()
    {
        // Banners pass this name to every stats call as the provider.
        return "ADMOB-B";
    }

    @Override
    public BannerHandler createBanner(Activity activity) {
        return new AdmobBanner(bannerFactory.getGsAds(), this, activity, placementId);
    }
}
