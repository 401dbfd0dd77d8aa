/*
 * Holds the registered banner providers and uses the one whose name matches the configured banner
 * provider to create banner handlers. It also owns one shared container view, which it adds to an
 * activity's content and pins to the top or bottom.
 */
package com.jalnolix.gsads.banners;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.LinkedList;
import java.util.List;

public class BannerManager {

    public GSAds gsAds;
    public List<BannerProvider> providers;
    /**
     * Created by ensureContainer on first use and reused afterwards, so it stays attached to the
     * activity passed on that first call.
     */
    public ViewGroup bannerContainer;
    /**
     * Result of the last selectProvider call; it is null when no name matched.
     */
    public BannerProvider selectedProvider;

    /**
     * Keeps the last provider whose name equals the setting, so with duplicate names the later
     * registration wins. Resetting to null first means a setting with no match clears an earlier
     * selection.
     */
    public final void selectProvider() {
        var providerStr = AdsSettings.bannerProvider;
        selectedProvider = null;
        for (var provider : providers) {
            if (providerStr.equals(provider.getName())) {
                selectedProvider = provider;
            }
        }
    }

    public BannerManager(GSAds gsAds) {
        this.gsAds = gsAds;
        providers = new LinkedList<>();
    }

    public void addProvider(BannerProvider provider) {
        providers.add(provider);
        Logger2.info("New banner provider: " + provider.getName());
    }

    public GSAds getGsAds() {
        return gsAds;
    }

    public ViewGroup getBannerView(Activity activity, BannerPosition pos) {
        ensureContainer(activity);

        var params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);

        if (pos == BannerPosition.TOP) {
            params.gravity = Gravity.TOP;
        }
        if (pos == BannerPosition.BOTTOM) {
            params.gravity = Gravity.BOTTOM;
        }

        // A new FrameLayout.LayoutParams starts with gravity -1 (unspecified), so LEFT, RIGHT and
        // CENTER reach this branch and are placed at the bottom.
        if (params.gravity == -1) {
            Logger2.warning("AdsBannerManager: GetBannerView: unhandled gravity param (would use default bottom): " + pos);
            params.gravity = Gravity.BOTTOM;
        }

        bannerContainer.setLayoutParams(params);
        return bannerContainer;
    }

    /**
     * Reselects on each call so a changed setting takes effect; returns null instead of throwing
     * when nothing matches.
     */
    public BannerHandler createBanner(Activity activity) {
        selectProvider();
        if (selectedProvider == null) {
            Logger2.info("Failed to find banner provider: " + AdsSettings.bannerProvider);
            return null;
        }
        return selectedProvider.createBanner(activity);
    }

    public boolean hasSelectedProvider() {
        return selectedProvider != null;
    }
    public boolean hasProviders() {
        return !providers.isEmpty();
    }

    public final void ensureContainer(Activity activity) {
        if (bannerContainer == null) {
            RelativeLayout layout = new RelativeLayout(activity);
            layout.setVisibility(View.GONE);
            activity.addContentView(layout, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
            bannerContainer = layout;
        }
        // Runs on every call, so a container created hidden just above ends up visible.
        bannerContainer.setVisibility(View.VISIBLE);
    }

}
