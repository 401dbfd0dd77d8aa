/*
 * Groups the rewarded adapters for one placement id. addAdapter appends in call order, points each
 * adapter back at this waterfall and returns it for chaining.
 */
package com.jalnolix.gsads.rewarded;

import com.jalnolix.gsads.GSAds;

import java.util.LinkedList;
import java.util.List;

/**
 * Rewarded ad placement with its adapters.
 */
public class RewardedWaterfall {
    public List<RewardedAdapter> adapters;
    public String placementId;
    public GSAds ads;

    public RewardedWaterfall(GSAds gsAds, String placementId) {
        this.ads = gsAds;
        this.placementId = placementId;
        adapters = new LinkedList<>();
    }

    public RewardedWaterfall addAdapter(RewardedAdapter adapter) {
        this.adapters.add(adapter);
        adapter.setRequest(this);
        return this;
    }

    public GSAds getAds() {
        return ads;
    }

    public List<RewardedAdapter> getAdapters() {
        return adapters;
    }

    /**
     * Joins adapter ids with a trailing comma: ids a and b give "a,b,", and no adapters give an
     * empty string.
     */
    public String getAdapterNames() {
        String res = "";
        for (RewardedAdapter a : adapters) {
            res += a.getId() + ",";
        }
        return res;
    }

    public String getPlacementId() {
        return placementId;
    }

    @Override
    public String toString() {
        return placementId;
    }
}
