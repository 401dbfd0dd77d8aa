/*
 * Named factory for BannerHandler instances; BannerManager picks one by matching its name.
 */
package com.jalnolix.gsads.banners;

import android.app.Activity;

public interface BannerProvider {
    BannerHandler createBanner(Activity activity);
    String getName();
}
