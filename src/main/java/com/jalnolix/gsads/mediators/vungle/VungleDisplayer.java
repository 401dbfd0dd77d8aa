package com.jalnolix.gsads.mediators.vungle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.mediators.Floor;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsservices.utils.Logger2;

/**
 * Rewarded instance that displays a Vungle ad for one chosen placement through the shared
 * mediator.
 */
public class VungleDisplayer implements RewardedInstance
{
    private Floor placement;

    protected RewardedCallback callback;
    protected GSAds ads;
    protected VungleMediator integration;
    protected VungleBidder bidder;
    protected RewardedWaterfall slot;

    public VungleDisplayer(VungleMediator vungle_integration, RewardedWaterfall s, RewardedAdapter b, Floor p)
    {
        integration = vungle_integration;
        slot = s;
        bidder = (VungleBidder)b;
        placement = p;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode,
                                 Intent data)
    {

    }

    /**
     * Reports to the listener whether the integration can play a video for this placement.
     */
    @Override
    public void load(Context context, AdLoadCallback loadListener)
    {
        if (integration.canPlay(placement))
            loadListener.onLoaded();
        else
            loadListener.onFailed("Video is not prepared for displayer");
    }

    /**
     * Records the win and shows the ad for this placement through the integration.
     * @param activity
     * @param rewardedCallback
     */
    @Override
    public void show(GSAds gsAds, Activity activity, final RewardedCallback rewardedCallback)
    {
        try
        {
            bidder.recordWin(activity);

            // Callback and ads are set after recordWin, so if recordWin throws the catch block
            // uses whatever they held before, which may be null.
            callback = rewardedCallback;
            ads = gsAds;
            integration.show(placement, activity, rewardedCallback, this);
        }
        catch (Exception ex)
        {
            /* In case of error we failed to show the video */
            Logger2.log("Failed to show vungle: " + ex.getMessage());
            callback.onFailed(ex.getMessage());
            // Reports the displayer as finished without a view or reward, then marks the whole
            // integration failed.
            ads.DisplayerFinished(this, false, false);

            /* Also report the integration as failed */
            ads.Failed(integration, "VUNGLE");
        }
    }

    @Override
    public RewardedWaterfall getRequest()
    {
        return slot;
    }

    @Override
    public String getAdUnitId()
    {
        return "";
    }

    @Override
    public String getNetworkName()
    {
        return placement.id;
    }

    @Override
    public RewardedAdapter getAdapter()
    {
        return bidder;
    }

    @Override
    public boolean isExpired()
    {
        // Never expires; readiness is reported through load().
        return false;
    }

    @Override
    public String getPlacementId()
    {
        return "";
    }

}
