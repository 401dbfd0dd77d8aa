/*
 * Drives rewarded video ads from the Vungle SDK for GSAds. The constructor builds a list of price
 * floors from the settings plus the given placement id, sorts it by country and starts SDK init.
 * Once init succeeds, requestAd loads one floor at a time from the last index down, stopping at
 * the first fill (HAS_VIDEO) or ending in NO_FILL. show plays the loaded ad, and the SDK listener
 * reports start, completion or skip to the stored RewardedCallback and GSAds, then queues the next
 * load. adState, slotIndex, placement and the reward flags are shared between the public calls and
 * the SDK callbacks.
 */
package com.jalnolix.gsads.mediators.vungle;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.jalnolix.gsads.AdMediator;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.mediators.Floor;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.utils.AdState;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Logger2;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.List;

public class VungleMediator implements AdMediator {
    /**
     * Load lifecycle: NONE before the first request, LOADING while trying floors, HAS_VIDEO after
     * a fill, NO_FILL when every floor failed, and ERROR_LOAD after an init or play error.
     */
    public AdState adState;
    public boolean clicked;
    public AdConfig adConfig;
    public RewardedAd rewardedAd = null;
    /**
     * True only if onAdRewarded fired during the current playback, because show resets it; onAdEnd
     * uses it to choose completed or skipped.
     */
    public boolean rewarded;
    public GSAds gsAds;
    public Activity activity;
    public String appId;
    /**
     * Index into placements of the floor being loaded; it counts down by one on each load failure.
     */
    public int slotIndex;
    public List<Floor> placements;
    /**
     * Floor of the currently loaded ad; it is null from requestAd until a load succeeds.
     */
    public Floor placement;
    /**
     * Set by show and cleared after onAdEnd or a play failure, so each playback reports its
     * outcome once.
     */
    public RewardedCallback rewardedListener;
    public VungleDisplayer displayerCallback;

    public VungleMediator(GSAds ads, Activity act, String appId, String placementId) {
        activity = act;
        this.appId = appId;

        // video not loaded yet
        adState = AdState.NONE;

        this.rewardedListener = null;

        this.gsAds = ads;

        clicked = false;
        rewarded = false;

        placements = Floor.loadFloors(ads.GetServices().getSettingsConfig(),"VUNGLE");
        // The placement id passed in joins the configured floors as a floor-0 entry before
        // sorting.
        placements.add(new Floor(0, placementId));

        placements = Floor.sortFloors(placements, ads.GetUser().getCountry());

        // Loading starts only from the init success callback, so no ad is requested before the SDK
        // is ready.
        initSdk();
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void OnNewSession() {
        // A retry starts only after every floor failed; any other state is left alone.
        if (adState == AdState.NO_FILL) {
            scheduleLoad();
        }
    }

    @Override
    public void SetUserID(String userID) {
        // do nothing
    }

    @Override
    public void SetDaysSinceInstall(int days) {
        // do nothing
    }

    @Override
    public void SetUserIap(boolean iap) {
        // do nothing
    }

    @Override
    public void SetUserCountry(String countryCode) {
        // Later loads read their floors from the re-sorted list.
        placements = Floor.sortFloors(placements, countryCode);
    }

    @Override
    public void SetUserOrganic(boolean organic) {
        // do nothing
    }

    @Override
    public void OnInternetAvailable() {
        // do nothing
    }

    @Override
    public void setLoadingEnabled(boolean consent) {
        // do nothing
    }

    @Override
    public void onRewardedRequest() {
        if (adState == AdState.NO_FILL) {
            scheduleLoad();
        }
    }

    @Override
    public String getMediatorId() {
        return appId;
    }

    public Floor getPlacement() {
        return placement;
    }

    public int getMaxFloor() {
        // Highest floor, starting from 0: floors 0, 5 and 12 give 12, while an empty list or only
        // negative floors give 0.
        int mx = 0;
        for(Floor f : placements) {
            if (f.floor > mx) {
                mx = f.floor;
            }
        }
        return mx;
    }

    @Override
    public void requestInterstitials(String name, InterstitialPlacement placement, AdType adType) {

    }

    public AdState getAdState() { return adState; }

    /**
     * A null floor asks only whether a video is loaded; a non-null floor asks the SDK's own
     * readiness check.
     */
    public boolean canPlay(Floor p) {
        if (p == null) {
            return adState == AdState.HAS_VIDEO;
        }

        return rewardedAd != null && rewardedAd.canPlayAd();
    }

    public void loadAd() {
        // Captured as final so the load callback records the floor this request used, even if
        // slotIndex changes before it fires.
        final Floor loadingFloor = placements.get(slotIndex);
        final String placementId = loadingFloor.id;
        Logger2.debug("Vungle: trying: " + placementId);
        // Each attempt replaces rewardedAd, so canPlay and show act on the most recent attempt.
        rewardedAd = new RewardedAd(activity.getApplicationContext(), placementId, adConfig);
        rewardedAd.setAdListener(new RewardedAdListener() {
            @Override
            public void onAdLoaded(@NonNull BaseAd baseAd) {
                Logger2.debug("Vungle: onAdLoad " + baseAd.toString());
                // The floor is the one captured when this load was started.
                Floor p = loadingFloor;
                Logger2.debug("Vungle: onAdLoad floor: " + (p!= null ? p.floor : "null"));
                if (p != null) {
                    adState = AdState.HAS_VIDEO;
                    placement = p;
                } else {
                    adState = AdState.ERROR_LOAD;
                }
            }

            @Override
            public void onAdStart(@NonNull BaseAd baseAd) {
                Logger2.debug("Vungle: onAdStart: " + baseAd);
                if (rewardedListener != null) {
                    rewardedListener.onStarted();
                }
            }

            @Override
            public void onAdImpression(@NonNull BaseAd baseAd) {

            }

            @Override
            public void onAdEnd(@NonNull BaseAd baseAd) {
                Logger2.debug("Vungle: onAdEnd: " + baseAd);
                if (rewardedListener != null) {
                    if (rewarded) {
                        rewardedListener.onCompleted();
                    } else {
                        rewardedListener.onSkipped();
                    }
                    // The outcome reaches GSAds as opposite flags: a rewarded view passes true,
                    // false and a skip passes false, true.
                    gsAds.DisplayerFinished(displayerCallback, rewarded, !rewarded);
                    // Cleared so a repeated end callback does not report the same playback twice.
                    rewardedListener = null;
                }
                // The played ad is spent, so a new floor walk is queued right away.
                adState = AdState.INITING;
                scheduleLoad();
            }

            @Override
            public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                Logger2.debug("Vungle: onError: " + vungleError.getMessage());
                try {
                    // Error code 6 restarts SDK init, whose success callback begins a fresh walk,
                    // instead of moving to the next floor.
                    if (vungleError.getCode() == 6) {
                        initSdk();
                        return;
                    }
                } catch (ClassCastException e){
                    Logger2.error("Vungle: exception on loading: " + e.getLocalizedMessage());
                }
                // With three floors the walk tries indices 2, 1 and 0, then ends in NO_FILL.
                slotIndex--;

                if (slotIndex >= 0) {
                    Logger2.debug("Vungle: failed, but more slots to check: " + slotIndex);
                    loadAd();
                } else {
                    Logger2.debug("Vungle: tried all placements");
                    adState = AdState.NO_FILL;
                }
            }

            @Override
            public void onAdClicked(@NonNull BaseAd baseAd) {
                Logger2.debug("Vungle: onAdClick: " + baseAd);
                clicked = true;
            }

            @Override
            public void onAdLeftApplication(@NonNull BaseAd baseAd){
                Logger2.debug("Vungle: onAdLeftApplication: " + baseAd);
            }

            @Override
            public void onAdRewarded(@NonNull BaseAd baseAd){
                Logger2.debug("Vungle: onAdRewarded: " + baseAd);
                rewarded = true;
            }

            @Override
            public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError){
                Logger2.debug("Vungle: onError: " + vungleError.getMessage());
                if (rewardedListener != null) {
                    rewardedListener.onFailed(vungleError.getLocalizedMessage());
                    // Both flags are false because the playback neither completed nor was skipped;
                    // GSAds is also told this mediator failed.
                    gsAds.DisplayerFinished(displayerCallback, false, false);
                    rewardedListener = null;
                    gsAds.Failed(VungleMediator.this, "VUNGLE");
                }
                adState = AdState.ERROR_LOAD;
                scheduleLoad();
            }
        });
        rewardedAd.load(null);
    }

    /**
     * Sets LOADING at once, so OnNewSession and onRewardedRequest, which act only on NO_FILL, do
     * not queue another load, then hands BackgroundTask a runnable that sleeps 10 ms and calls
     * requestAd.
     */
    public void scheduleLoad() {
        adState = AdState.LOADING;

        BackgroundTask task = new BackgroundTask(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }

                requestAd();
            }
        });
    }

    public void initSdk() {
        Logger2.debug("Vungle: Reiniting vungle");
        // Init is asynchronous: success starts requestAd, and failure leaves ERROR_LOAD and
        // retries init only for error code 6.
        VungleAds.init(activity.getApplicationContext(), appId, new InitializationListener() {
            @Override
            public void onSuccess() {
                Logger2.debug("Vungle: inited successfully");
                requestAd();
            }

            @Override
            public void onError(@NonNull VungleError vungleError) {
                Logger2.debug("Vungle: failed to init: " + vungleError.getErrorMessage());
                adState = AdState.ERROR_LOAD;
                try {
                    if (vungleError.getCode() == 6) {
                        initSdk();
                    }
                } catch (ClassCastException e) {
                }
            }
        });
    }

    public void requestAd() {
        Logger2.debug("Vungle: requesting video");
        adState = AdState.LOADING;
        // Starts from the last floor in the sorted list and clears the previous placement before
        // the first attempt.
        slotIndex = placements.size() - 1;
        placement = null;
        loadAd();
    }

    public void show(Floor p, Activity activity, RewardedCallback callback, VungleDisplayer displayer) {
        // The flags are reset before play so they describe only this playback; if nothing can
        // play, the callback and GSAds are told at once.
        if (canPlay(p)) {
            this.rewardedListener = callback;
            this.displayerCallback = displayer;

            clicked = false;
            rewarded = false;
            // Plays with the application context of the activity given at construction, not the
            // activity argument.
            rewardedAd.play(this.activity.getApplicationContext());
        } else {
            callback.onFailed("Video is not prepared for displayer");
            gsAds.DisplayerFinished(displayer, false, false);
            gsAds.Failed(this, "VUNGLE");
        }
    }

    @Override
    public RewardedAdapter createRewardedAdapter(RewardedWaterfall request, String idInManagement) {
        // Each waterfall gets its own VungleBidder keyed by the waterfall's placement id.
        return new VungleBidder(request.getPlacementId());
    }
}
