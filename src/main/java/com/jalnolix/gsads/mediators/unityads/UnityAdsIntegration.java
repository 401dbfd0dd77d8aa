/*
 * Drives Unity Ads rewarded video for the mediation layer: the constructor builds a floor list,
 * creates load and show listeners, and starts SDK initialization, whose success triggers the first
 * load. Load callbacks mark matching floors active and set status. showVideo deactivates the
 * chosen floor and stores the displayer that the show callbacks report to, and both show
 * completion and show failure request the next load. status, the floors' active flags, displayer
 * and clicked are shared between the public methods and the SDK callbacks, and callers check
 * hasVideo or getBestPlacement before passing an active floor to showVideo.
 */
package com.jalnolix.gsads.mediators.unityads;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.mediators.Floor;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.utils.AdState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Logger2;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.List;

public class UnityAdsIntegration implements AdMediator {

    private String adType;
    private Activity activity;
    /**
     * Floors come from settings under the UNITY key plus one at floor 0 for the constructor's
     * placement, ordered by Floor.sortFloors for the user's country; a floor's active flag means a
     * load succeeded for its id and it has not been shown since.
     */
    private List<Floor> placements;
    /**
     * Starts as INITING; callbacks move it to HAS_VIDEO, ERROR_LOAD, NO_FILL or FAILED_TO_INIT,
     * and OnInternetAvailable reads it to decide on a retry.
     */
    private AdState status;
    private boolean clicked;
    /**
     * Receives show results; set by showVideo and cleared only when showing throws, so callbacks
     * arriving without one only log.
     */
    private UnityAdsRewardedDisplayer displayer;

    IUnityAdsLoadListener loadListener;
    IUnityAdsShowListener showListener;

    public String gameId;

    public UnityAdsIntegration(GSAds parent, Activity activity, String gameId, String placementId)
    {
        this.adType = "rewardedVideo";
        this.activity = activity;
        this.gameId = gameId;
        this.displayer = null;
        clicked = false;
        status = AdState.INITING;

        placements = Floor.loadFloors(parent.GetServices().getSettingsConfig(), "UNITY");
        placements.add(new Floor(0, placementId)); // TODO does that hardcode is ok?
        placements = Floor.sortFloors(placements, parent.GetUser().getCountry());

        // Every UnityAds.load call below passes adType, so from here loads request the
        // constructor's placementId, the same id as the floor added above.
        this.adType = placementId;

        boolean test = AdsSettings.isTest == 1;

        Logger2.log("UnityAdsIntegration: initing Unity Ads (test mode: " + test + ")");

        loadListener = new IUnityAdsLoadListener()
        {

            @Override
            public void onUnityAdsAdLoaded(String p) {
                Logger2.log("UnityAdsIntegration: onUnityAdsAdLoaded: " + p);

                for (Floor f: placements)
                {
                    // Only floors whose id equals the loaded placement become active; if none
                    // match, hasVideo stays false and status becomes ERROR_LOAD even though a load
                    // succeeded.
                    if (f.id.equals(p))
                        f.setActive(true);
                }

                if (hasVideo())
                    status = AdState.HAS_VIDEO;
                else
                    status = AdState.ERROR_LOAD;

            }

            @Override
            public void onUnityAdsFailedToLoad(String p, UnityAds.UnityAdsLoadError error, String message) {
                Logger2.log("UnityAdsIntegration: onUnityAdsFailedToLoad: " + p + " / " + message);

                // NO_FILL is kept apart from other load errors, though OnInternetAvailable retries
                // after either.
                if (error == UnityAds.UnityAdsLoadError.NO_FILL)
                    status = AdState.NO_FILL;
                else
                    status = AdState.ERROR_LOAD;
            }
        };

        showListener = new IUnityAdsShowListener()
        {

            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                Logger2.log("UnityAdsIntegration: onUnityAdsShowFailure: " + placementId + ", error = " + error.toString() + ", message = " + message);

                if (displayer != null)
                    displayer.onVideoFailed(message);
                else
                {
                    Logger2.log("UnityAdsIntegration: onUnityAdsShowFailure: finished without displayer, do nothing");
                }

                // load one more
                UnityAds.load(adType, loadListener);
            }

            @Override
            public void onUnityAdsShowStart(String s) {
                Logger2.log("UnityAdsIntegration: onUnityAdsShowStart: " + s);

            }

            @Override
            public void onUnityAdsShowClick(String s) {
                Logger2.log("UnityAdsIntegration: onUnityAdsShowClick: " + s);

                // Reset to false in showVideo, so it reflects clicks during the current show only.
                clicked = true;
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                Logger2.log("UnityAdsIntegration: onUnityAdsShowComplete: " + placementId + ", state = " + state);

                // A COMPLETED state counts as a finished video and any other state as cancelled;
                // the reload below runs in both cases.
                if (displayer != null)
                {
                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED)
                    {
                        Logger2.log("UnityAdsIntegration: onUnityAdsShowComplete: completed");

                        displayer.onVideoFinished(false);
                    }
                    else
                    {
                        Logger2.log("UnityAdsIntegration: onUnityAdsShowComplete: skipped");

                        displayer.onVideoCancelled();
                    }
                }
                else
                {
                    Logger2.log("UnityAdsIntegration: onUnityAdsShowComplete: finished without displayer, do nothing");
                }

                // reload next video
                UnityAds.load(adType, loadListener);
            }
        };

        // Started once the listeners exist: the init callback loads with loadListener.
        UnityAds.initialize(activity.getApplicationContext(), gameId, test, new IUnityAdsInitializationListener()
        {
            @Override
            public void onInitializationComplete() {
                Logger2.log("UnityAdsIntegration: onInitializationComplete");

                UnityAds.load(adType, loadListener);
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                Logger2.log("UnityAdsIntegration: onInitializationFailed: " + error.toString() + ", " + message);
                // No load follows this, and OnInternetAvailable does not retry from
                // FAILED_TO_INIT.
                status = AdState.FAILED_TO_INIT;
            }
        });
    }

    public Activity getActivity()
    {
        return activity;
    }

    /**
     * Highest floor value over all floors, loaded or not; since it starts at 0, an empty list or
     * only negative floors gives 0.
     */
    public int getMaxPriority()
    {
        int max = 0;

        for (Floor f : placements)
        {
            if (f.floor > max)
                max = f.floor;
        }

        return max;
    }

    /**
     * Picks the active floor with the highest value, keeping the earlier one on a tie because the
     * comparison is strict, or null when none is active; e.g. active floors 0 and 150 give the 150
     * floor.
     */
    public Floor getBestPlacement()
    {
        Floor placement = null;

        for (Floor f: placements)
        {
            if (f.isActive())
                if (placement == null || placement.floor < f.floor)
                    placement = f;
        }

        return placement;
    }

    public AdState getStatus()
    {
        return status;
    }

    /**
     * True while a floor loaded by a load callback has not been shown yet.
     */
    public boolean hasVideo()
    {
        for (Floor p: placements)
            if (p.isActive())
                return true;
        return false;
    }

    public boolean isBidding()
    {
        return false;
    }

    public boolean isVideoReady()
    {
        return hasVideo();
    }

    public void showVideo(Activity act, UnityAdsRewardedDisplayer displayer, Floor placement)
    {
        this.displayer = displayer;
        this.activity = act;
        clicked = false;

        // If placement is null or the SDK call throws, the displayer gets onVideoFailed and is
        // dropped, so any SDK callbacks for this show only log.
        try
        {
            Logger2.log("UnityAdsIntegration: ShowVideo: placement = " + placement.id);
            // A shown ad is used up; the load after the show marks the floor again.
            placement.setActive(false);

            UnityAds.show(act, placement.id, showListener);
        }
        catch (Exception ex)
        {
            this.displayer.onVideoFailed("No placement");
            this.displayer = null;
        }
    }

    @Override
    public void OnNewSession()
    {

    }

    @Override
    public void OnInternetAvailable()
    {
        // Retries only after a load failure; INITING, HAS_VIDEO and FAILED_TO_INIT are left as
        // they are.
        if (status == AdState.NO_FILL || status == AdState.ERROR_LOAD)
            UnityAds.load(adType, loadListener);
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode,
                                 Intent data) {
    }

    @Override
    public void onRewardedRequest()
    {

    }

    @Override
    public void SetUserID(String id)
    {

    }

    @Override
    public void SetUserCountry(String country)
    {
        // Re-sorts the same floor objects, active flags included, for the new country;
        // getBestPlacement chooses by value, so the order only settles ties.
        placements = Floor.sortFloors(placements, country);
    }

    @Override
    public void SetUserIap(boolean value)
    {

    }

    @Override
    public void SetUserOrganic(boolean value)
    {

    }

    @Override
    public void SetDaysSinceInstall(int days)
    {

    }

    @Override
    public void setLoadingEnabled(boolean newState)
    {

    }

    @Override
    public void requestInterstitials(String from, InterstitialPlacement placement, AdType type)
    {

    }

    @Override
    public RewardedAdapter createRewardedAdapter(RewardedWaterfall parent, String rewardedPlacement)
    {
        // The adapter is built from the waterfall's own placement id.
        return new UnityAdsRewardedAdapter(parent.getPlacementId());
    }

    @Override
    public String getMediatorId() {
        return "";
    }
}
