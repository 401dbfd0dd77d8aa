/*
 * Coordinates ads for an Android game. As a GameServicesListener it takes lifecycle, settings,
 * user and consent events, builds network mediators from server config, and runs rewarded,
 * interstitial, native and banner requests through them. Prepare calls made before settings load,
 * or while loading is off, wait in pendingRequests. LoadingEnabled or OnSettingsUpdated replays
 * them, and OnSettingsFailed fails them. Rewarded and interstitial requests build a placement, let
 * each mediator add bidders, run an auction, load the winner and keep the result in AdStateCache
 * for reuse. Show calls record the active displayer; the Displayer...Finished callbacks clear it
 * and report stats. Init must run first, since it creates the lists, managers and cache that the
 * other instance methods use.
 */
package com.jalnolix.gsads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.jalnolix.gsads.banners.BannerEventListener;
import com.jalnolix.gsads.banners.BannerHandler;
import com.jalnolix.gsads.banners.BannerManager;
import com.jalnolix.gsads.banners.BannerMessageListener;
import com.jalnolix.gsads.banners.BannerPosition;
import com.jalnolix.gsads.consent.ConsentHandler;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialCallback;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialPlacement;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.interstitial.auctions.Bid;
import com.jalnolix.gsads.mediators.LifecycleListener;
import com.jalnolix.gsads.mediators.admob.AdmobMediator;
import com.jalnolix.gsads.mediators.admob.AdmobNativeBidder;
import com.jalnolix.gsads.mediators.admob.AdmobRewardedBidder;
import com.jalnolix.gsads.mediators.fb.FacebookMediator;
import com.jalnolix.gsads.mediators.fb.FacebookNativeLoader;
import com.jalnolix.gsads.mediators.fb.FbRewardedBidder;
import com.jalnolix.gsads.mediators.gs.GsInhouseMediator;
import com.jalnolix.gsads.mediators.gs.InhouseRewardedAd;
import com.jalnolix.gsads.mediators.unityads.UnityAdsIntegration;
import com.jalnolix.gsads.mediators.unityads.UnityAdsRewardedAdapter;
import com.jalnolix.gsads.mediators.vungle.VungleBidder;
import com.jalnolix.gsads.mediators.vungle.VungleMediator;
import com.jalnolix.gsads.rewarded.RewardedAdapter;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedLoadListener;
import com.jalnolix.gsads.rewarded.RewardedWaterfall;
import com.jalnolix.gsads.rewarded.auctions.Auction;
import com.jalnolix.gsads.rewarded.auctions.AuctionListener;
import com.jalnolix.gsads.rewarded.auctions.BidEntry;
import com.jalnolix.gsads.timers.PlacementManager;
import com.jalnolix.gsads.server.ImpressionConfirmer;
import com.jalnolix.gsads.utils.AdStateCache;
import com.jalnolix.gsconsent.GSConsent;
import com.jalnolix.gsservices.GameServicesListener;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.UserProperties2;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.StatsManager;
import com.jalnolix.gsservices.stats.TriState;
import com.jalnolix.gsservices.utils.Orientation;
import com.jalnolix.gsservices.utils.Hasher;
import com.jalnolix.gsservices.utils.Logger2;
import com.jalnolix.gsservices.utils.SessionTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GSAds implements GameServicesListener{

    /**
     * Fixed at construction. Stats, settings, user data, the pending value and error alerts are
     * all read through this hub.
     */
    public final GameServices services;

    /**
     * Init stores the same activity in both activity and context. IsInitialized treats a non-null
     * activity as proof that Init has run, and every UI-thread post below goes through activity.
     */
    public Activity activity;
    public Context context;
    public String projectId;

    /**
     * These four lists stay null until Init creates them as empty linked lists. failedIntegrations
     * is compared by identity and is replaced by a new list on each new session.
     */
    public List<RewardedWaterfall> slots;
    public List<AdMediator> integrations;
    public List<AdMediator> failedIntegrations;
    public List<LifecycleListener> lifecycleListeners;

    /**
     * Test override chosen by SetWinner. This class only stores and returns it.
     */
    public Class winnerForTest;

    /**
     * ShowVideo or ShowInsentive sets activeVideo. DisplayerFinished clears it only when the
     * finished displayer is this same object. lastRequestId holds the winner id of the last
     * successful rewarded load; when server callbacks are on, it is sent together with
     * activeVideoTags.
     */
    public RewardedInstance activeVideo;
    public String lastRequestId;
    public List<String> activeVideoTags;
    /**
     * activeInterstitial covers both interstitial and native shows. activeGameSlot is the slot
     * name of the latest show and goes into the finish stats.
     */
    public InterstitialProvider activeInterstitial;
    public String activeGameSlot;

    /**
     * The banner currently attached. HideBanner acts only on this one, and the visibility methods
     * warn about any other.
     */
    public BannerHandler activeBanner;

    /**
     * Passed into each rewarded auction. It rises by one after each successful rewarded load. It
     * returns to 0 on a new session, on an auction with no winner, or on a failed load.
     */
    public int requestCounter;

    public PrerollManager prerollManager;

    /**
     * The value flags hold the last consent answer per vendor. The matching Set flags record that
     * an answer was given, so resolveStatsNetwork reports UNKNOWN rather than NO before any
     * answer. They are static, so answers given before Init survive it.
     */
    public static boolean personalizedAdsAdmob, personalizedAdsMeta;
    public static boolean personalizedAdsAdmobSet, personalizedAdsMetaSet;

    /**
     * Receives IncomingEvent and OnInsentive, holds the listener from SetInsentiveListener, and
     * has the in-house mediator registered with it by createIntegration.
     */
    public RewardDispatcher rewardDispatcher;

    public PlacementManager timers;

    public ImpressionConfirmer serverClient;
    public BannerManager bannerManager;

    /**
     * Vertical placement used when the active banner is attached. It stays bottom until
     * SetBannerGravityVertical changes it.
     */
    public BannerPosition bannerGravity = BannerPosition.BOTTOM;
    /**
     * Holds the last rewarded and interstitial results for reuse. PrepareVideo consults it only
     * for the empty pool, and PrepareInterstitial only for the default placement.
     */
    public AdStateCache adCache;
    /**
     * Per-slot rewarded status. A slot is PREPARING while its auction and load run and PREPARED
     * once a displayer is ready. Its entry is removed after a failure or once its video is shown.
     * Only non-null, non-empty slot names are stored.
     */
    public final Map<String, SlotState> slotStates;
    /**
     * When false, every Prepare call goes into pendingRequests, even with settings loaded.
     */
    public boolean loadingEnabled;

    /**
     * Network name of the last shown rewarded or interstitial ad. Native shows leave it unchanged.
     */
    public String lastNetwork;

    /**
     * Maps a game slot name to a mediator pool name, filled from the rewarded_gameslot_pools
     * settings object. A slot with no entry uses the empty pool, which is also the only pool that
     * enables the cache shortcut in PrepareVideo.
     */
    public HashMap<String, String> slotPools;

    public enum SlotState{
        PREPARING, PREPARED
    }

    /**
     * Only the services hub and the two maps exist after construction. Everything else waits for
     * Init, so IsInitialized stays false until then.
     */
    public GSAds(GameServices services) {
        Logger2.info("Created GSAds");

        this.services = services;

        slotStates = new HashMap<>();

        slotPools = new HashMap<>();
    }

    @Override
    public boolean IsInitialized() {
        return activity != null;
    }

    /**
     * Resets all per-activity state: lists, cache, managers, counters and the pending queue.
     * Calling it again discards queued requests and registered mediators. Consent flags default to
     * false only for vendors with no answer yet, so an earlier answer is kept.
     */
    public void Init(Activity activity, String projectId) {
        Logger2.info("Initializing GSAds");
        activeGameSlot = "";

        this.activity = activity;
        this.context = activity;
        this.slots = new LinkedList<>();
        this.integrations = new LinkedList<>();
        this.failedIntegrations = new LinkedList<>();
        this.pendingRequests = new LinkedList<>();
        this.projectId = projectId;
        this.adCache = new AdStateCache(this);
        this.requestCounter = 0;
        this.lastRequestId = "";
        this.prerollManager = new PrerollManager(this, activity);
        this.rewardDispatcher = new RewardDispatcher(this);
        this.timers = new PlacementManager(this);
        this.serverClient = new ImpressionConfirmer(this);
        this.bannerManager = new BannerManager(this);
        this.loadingEnabled = true;
        lastNetwork = "";
        lifecycleListeners = new LinkedList<>();

        if(!GSAds.personalizedAdsMetaSet) {
            GSAds.OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_META", false);
        }

        if(!GSAds.personalizedAdsAdmobSet) {
            GSAds.OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_ADMOB", false);
        }

        // Touching GSConsent.instance only checks that the consent module is on the classpath. If
        // it is absent, the NoClassDefFoundError is caught, a warning is logged, and
        // initialization goes on.
        try {
            GSConsent consent = GSConsent.instance;
        }catch (Exception | NoClassDefFoundError e)
        {
            Logger2.warn("GSAds: constructor: consent module wasn't found so consider surveys' consent accepted");
        }
    }

    /**
     * Compares the default display size in pixels. A square display counts as portrait, because
     * only a width strictly greater than the height returns true.
     */
    public boolean IsLandscape(){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displayPoint = new Point();
        display.getSize(displayPoint);
        return displayPoint.x > displayPoint.y;
    }

    /**
     * Converts the pixel height to dp before comparing. For example, 1920 pixels at density 3.0
     * gives 640 dp, which counts as big when AdsSettings.bigScreenDp is 640 or less. In landscape
     * the height is the short side.
     */
    public boolean IsBigScreen(){
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float screenHeightDp = metrics.heightPixels / metrics.density;
        return screenHeightDp >= AdsSettings.bigScreenDp;
    }

    /**
     * A displayer of height zero yields 1, and any other height yields 0. A null displayer yields
     * View.VISIBLE, which is 0 in Android. A non-active displayer only causes a warning and is
     * still measured.
     */
    public int GetBannerVisibility(BannerHandler displayer){
        if (displayer == null){
            Logger2.error("!!!! Trying to get banner's visibility while passed displayer is null");
            return View.VISIBLE;
        }
        if (displayer != activeBanner){
            Logger2.warn("!!!! Trying to get banner's visibility for non active banner");
        }
        return displayer.getHeight() == 0 ? 1 : 0;
    }

    public BannerManager GetBannerManager(){
        return bannerManager;
    }

    /**
     * Replaces the list rather than clearing it. OnNewSession calls this, so mediators excluded by
     * Failed get another chance each session.
     */
    public void ClearFailList() {
        this.failedIntegrations = new LinkedList<>();
    }

    /**
     * Only the current activeVideo is finished. Stats need the displayer's request, so a displayer
     * without one skips stats but still reaches the server impression step and clears activeVideo.
     * A non-active displayer is only logged and leaves all state unchanged.
     */
    public void DisplayerFinished(RewardedInstance displayer, boolean isComplete, boolean isSkipped) {
        if (activeVideo == displayer) {
            if (displayer != null && displayer.getRequest() != null){
                GetStats().onVideoFinished(activeGameSlot, displayer.getRequest().getPlacementId(), displayer.getAdapter().getId(), isComplete, isSkipped, displayer.getAdUnitId(), displayer.getPlacementId(), displayer.getAdapter().getName(), this.services.getPendingValue());
            }
            // The impression is keyed by the winner id stored on the last successful load and by
            // the tags passed to ShowVideo.
            if (AdsSettings.useServerCallback)
                this.serverClient.addImpression(lastRequestId, activeVideoTags);
            activeVideo = null;
        } else
            Logger2.warn("Finished non-active displayer: " + activeVideo);
    }

    /**
     * Same identity check as DisplayerFinished, for interstitial and native displayers. Two of the
     * stats fields are passed as empty strings here.
     */
    public void DisplayerInterstitialFinished(InterstitialProvider displayer, boolean isComplete, boolean isSkipped) {
        if (activeInterstitial == displayer) {

            GetStats().onVideoFinished(activeGameSlot, displayer.getPlacement().getName(), displayer.getBidder().getName(), isComplete, isSkipped, displayer.getAdUnitId(), "", "", services.getPendingValue());
            activeInterstitial = null;
        } else
            Logger2.warn("Finished non-active displayer: " +activeInterstitial);
    }

    /**
     * Excludes a mediator from later rewarded requests only when
     * AdsSettings.disableFailedIntegration contains the error. Other errors are ignored. The
     * IsInFailList check keeps duplicates out. PrepareInterstitial does not consult this list.
     */
    public void Failed(AdMediator adMediator, String error) {
        if (AdsSettings.disableFailedIntegration.contains(error) && !IsInFailList(adMediator)) {
            this.failedIntegrations.add(adMediator);
        }
    }

    public Context GetContext(){
        return this.context;
    };

    public String GetActiveGameSlot() {
        return this.activeGameSlot;
    }

    public BannerPosition GetBannerGravityVertical(){ return this.bannerGravity; };

    /**
     * Picks one of four configured sizes from orientation and dp height. For example, a landscape
     * display below the big-screen threshold gets bannerSizeLandscapeSmall.
     */
    public String GetBannerSize(){
        boolean isLandscape = IsLandscape();
        return isLandscape ?
                (IsBigScreen() ? AdsSettings.bannerSizeLandscapeBig : AdsSettings.bannerSizeLandscapeSmall) :
                (IsBigScreen() ? AdsSettings.bannerSizePortraitBig : AdsSettings.bannerSizePortraitSmall);
    }

    /**
     * Always raises an error alert and returns null, so callers must handle null.
     */
    public ConsentHandler GetConsentManager() {
        this.services.alertError("GSAds: GetConsentManager when it's not available yet", "ads_get_consent_manager");
        return null;
    }
    public SessionTracker GetDownloadQueue() { return this.services.getTracker(); }

    public List<AdMediator> GetIntegrations() {
        return this.integrations;
    }

    /**
     * push inserts at the head, so the pending value comes first and lastNetwork second. For
     * lastNetwork X and pending value P the result is [P, X].
     */
    public List<String> GetLastNetwork() {
        LinkedList<String> strings = new LinkedList<>();
        strings.push(lastNetwork);
        strings.push(this.services.getPendingValue());
        return strings;
    }

    public String GetPrerollPath() {
        return this.prerollManager.getPath();
    }

    public String GetProjectID() {
        return projectId;
    }

    public GameServices GetServices() {
        return this.services;
    }

    public StatsManager GetStats() {
        return this.services.getStatsManager();
    }

    public PlacementManager GetTimers() {
        return this.timers;
    }

    public UserProperties2 GetUser() {
        return this.services.getDataStore();
    }

    public Class GetWinnerForTest(){ return this.winnerForTest; }

    /**
     * A null or non-active displayer is logged as an error and nothing else happens.
     */
    public void HideBanner(BannerHandler displayer){
        if (displayer == null){
            Logger2.error("!!!! Trying to hide banner while passed displayer is null");
            return;
        }
        if (displayer != activeBanner){
            Logger2.error("!!!! Trying to hide non active banner");
            return;
        }
        // The banner is released on the UI thread, and activeBanner is cleared there too, after
        // load(), if it still holds that banner.
        activity.runOnUiThread(() -> {
            displayer.load();
            if (activeBanner == displayer) activeBanner = null;
        });
    }

    @Override
    public void IncomingEvent(AdsEvent event) {
        this.rewardDispatcher.dispatchEvent(event);
    }

    /**
     * Compares by identity, so an equal but distinct mediator object is not treated as failed.
     */
    public boolean IsInFailList(AdMediator integration) {
        for (AdMediator failed : this.failedIntegrations) {
            if (failed == integration)
                return true;
        }
        return false;
    }

    public boolean IsPrerollAvailable() {
        return prerollManager.isAvailable();
    }

    /**
     * Both of these checks return false for a null or empty slot name, or for a slot with no
     * entry.
     */
    public boolean IsRewardedVideoPreparedForGameSlotName(String slotName) {
        return isSlotInState(slotName, SlotState.PREPARED);
    }

    public boolean IsRewardedVideoPreparingForGameSlotName(String slotName) {
        return isSlotInState(slotName, SlotState.PREPARING);
    }

    /**
     * Pushes the flag to the server client and every mediator. It then replays queued requests
     * when loading is on and settings are loaded. Turning loading off only blocks new requests;
     * queued ones stay until a later replay or a settings failure.
     */
    @Override
    public void LoadingEnabled(boolean enabled)
    {
        this.serverClient.setCanLoad(enabled);
        this.loadingEnabled = enabled;
        for(AdMediator mediator: this.integrations)
        {
            mediator.setLoadingEnabled(this.loadingEnabled);
        }

        if(this.loadingEnabled && this.services.isSettingsLoaded()){
            // Both conditions were checked above, so each Prepare call here goes straight to its
            // auction or banner task instead of queuing again. Each request is replayed once for
            // every non-null field it carries.
            synchronized(this.pendingRequests) {
                for (PendingRequest request : this.pendingRequests) {
                    if (request.rewardedCallback != null) {
                        PrepareVideo(request.rewardedCallback, request.rewardedSlot);
                    }
                    if (request.interstitialCallback != null) {
                        PrepareInterstitial(request.interstitialSlot,
                                request.interstitialCallback, request.interstitialAuction);
                    }
                    if (request.bannerSlot != null) {
                        PrepareBanner(request.bannerSlot, request.bannerListener);
                    }
                }
                // Cleared only after every request was replayed, including requests queued by
                // PrepareBanner.
                this.pendingRequests.clear();
            }
        }
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data){
        if (this.activeVideo != null){
            this.activeVideo.OnActivityResult(requestCode, resultCode, data);
        }
        this.prerollManager.onActivityResult(requestCode, resultCode, data);
        for (AdMediator integration : this.integrations) {
            integration.OnActivityResult(requestCode, resultCode, data);
        }
    }

    public void OnImpressionConfirm(String impressionId, String custom0, String custom1, String custom2, int confirmed)
    {
        this.GetStats().onImpressionConfirm(impressionId, custom0, custom1, custom2, confirmed);
    }

    /**
     * OnSettingsUpdated also calls this, passing the whole settings object.
     */
    @Override
    public void OnInsentive(JSONObject config) {
        this.rewardDispatcher.dispatchInsentive(config);
    }

    @Override
    public void OnIntegrationActive(String key, JSONObject config){
        // The larger of admob_only and admob_only2 sets the filter. 0 drops ADMOB, 1 keeps only
        // ADMOB, and any other value keeps all keys. For example, admob_only 0 with admob_only2 1
        // gives 1, so only ADMOB is activated.
        int admobOnly = Math.max(this.services.getSettingsConfig().getInt("admob_only", 0),
                this.services.getSettingsConfig().getInt("admob_only2", 0));

        if (admobOnly == 0 && key.equals("ADMOB"))
        {
            Logger2.info("Skipping ADMOB integration");
            return;
        }
        if (admobOnly == 1 && !key.equals("ADMOB"))
        {
            Logger2.info("Skipping " + key + " integration");
            return;
        }

        // createIntegration returns null for deprecated or unknown keys and throws when required
        // config fields are missing. Either way the mediator is not registered; the exception case
        // only writes a log line.
        AdMediator integration = null;
        try {
            integration = createIntegration(key, config);
            if (integration != null) {
                Logger2.info("Activating integration: " + key);
                this.WithIntegration(integration);
            }else{
                Logger2.info("Can't activate integration: " + key);
            }
        }catch (Exception e){
            Logger2.info("Failed to activate: " + key + " as " + e.getMessage());
        }
    }

    @Override
    public void OnInternetAvailable(){
        synchronized(integrations){
            for (AdMediator integration : integrations) {
                integration.OnInternetAvailable();
            }
        }

        //Cleaning cache
        Logger2.info("Clearing ads cache");
        adCache.clearInterstitial();
        adCache.clearRewarded();
    }

    public void OnItemUsed(String itemID)
    {
        this.GetStats().onItemUsed(itemID);
    }

    public void OnLogGIResult(int rewarded, int clicked, int videoDuration, int videoPosition, int shown, int failReason)
    {
        this.GetStats().onLogGIResult(rewarded, clicked, videoDuration, videoPosition, shown, failReason);
    }

    /**
     * Resetting the counter, notifying the mediators and clearing the fail list together make the
     * session's auctions start at request number 0 with all mediators eligible again.
     */
    @Override
    public void OnNewSession() {
        this.requestCounter = 0;
        for (AdMediator integration : this.integrations) {
            integration.OnNewSession();
        }
        this.ClearFailList();
    }

    /**
     * Server impression sending is disabled first. The try wraps the whole loop, so the first
     * listener that throws ends the pass and later listeners miss this pause; the exception is
     * only logged. OnResume mirrors this with enable.
     */
    @Override
    public void OnPause(Activity activity) {
        Logger2.info("GSAds: OnPause");
        this.serverClient.disable();

        try {
            Logger2.info("GSAds: OnPause: loop through " + lifecycleListeners.size() + " lifecycle listeners");
            for (LifecycleListener listener: lifecycleListeners) {
                listener.OnPause(activity);
            }
        }
        catch (Exception e)
        {
            Logger2.error("GSAds: OnPause: something gone wrong during loop: " + e.getMessage());
        }
    }

    @Override
    public void OnPrerollEnabled(String path) {
        Logger2.info("Got video to preroll: "+path);
        this.prerollManager.enable(path);
    }

    @Override
    public void OnResume(Activity activity) {
        Logger2.info("GSAds: OnResume");
        this.serverClient.enable();

        try {
            Logger2.info("GSAds: OnResume: loop through " + lifecycleListeners.size() + " lifecycle listeners");
            for (LifecycleListener listener: lifecycleListeners) {
                listener.OnResume(activity);
            }
        }
        catch (Exception e)
        {
            Logger2.error("GSAds: OnResume: something gone wrong during loop: " + e.getMessage());
        }
    }

    /**
     * The queue is copied and cleared before any callback runs. Rewarded and interstitial
     * callbacks get an error carrying the reason. Banner requests are removed without any notice.
     */
    @Override
    public void OnSettingsFailed(String reason) {
        synchronized(this.pendingRequests) {
            List<PendingRequest> requests = new LinkedList<>();
            try {
                for (PendingRequest req : this.pendingRequests) {
                    requests.add(req);
                }
            }catch (Exception e)
            {

            }
            this.pendingRequests.clear();

            for (PendingRequest request: requests) {
                if (request.rewardedCallback != null) {
                    request.rewardedCallback.onLoadFailed("Failed to load settings: " + reason);
                }
                if (request.interstitialCallback != null){
                    request.interstitialCallback.onError("Failed to load settings: " + reason);
                }
            }
        }
    }

    /**
     * Order matters. Slot pools load first so replayed rewarded requests find their pool. Next the
     * mediator list is hashed for init stats and queued requests replay. Last, the settings go to
     * the incentive dispatcher and the placement timers refresh.
     */
    @Override
    public void OnSettingsUpdated() {
        try
        {
            // Pairs are added or overwritten but never removed. Any exception while reading stops
            // the loop and is logged, and the pairs read before it stay.
            JSONObject sp = this.services.getSettingsConfig().getJSONObject("rewarded_gameslot_pools");
            if (sp!=null)
            {
                Iterator<String> iter = sp.keys();
                while(iter.hasNext())
                {
                    String slot = iter.next();
                    String pool = sp.getString(slot);
                    slotPools.put(slot, pool);
                    Logger2.info("GSAds: OnSettingsUpdated: loaded one more slot-pool pair: "+slot+" = "+pool);
                }
            }
        }
        catch (Exception e)
        {
            Logger2.warn("GSAds: OnSettingsUpdated: failed to load gameslot pools: "+e.getMessage());
        }
        // Each mediator id is followed by a comma in registration order, so ids A and B hash the
        // text "A,B," with its trailing comma.
        StringBuilder allKeys = new StringBuilder();
        for (AdMediator integration: this.integrations) {
            allKeys.append(integration.getMediatorId()).append(",");
        }
        Logger2.info("All keys pre-hash: " + allKeys.toString());
        this.GetStats().onInitAds(String.valueOf(Hasher.hash(allKeys.toString())));

        // Same replay as in LoadingEnabled, triggered here by settings arriving.
        if(this.loadingEnabled && this.services.isSettingsLoaded()){
            synchronized(this.pendingRequests) {
                for (PendingRequest request : this.pendingRequests) {
                    if (request.rewardedCallback != null) {
                        PrepareVideo(request.rewardedCallback, request.rewardedSlot);
                    }
                    if (request.interstitialCallback != null) {
                        PrepareInterstitial(request.interstitialSlot,
                                request.interstitialCallback, request.interstitialAuction);
                    }
                    if (request.bannerSlot != null) {
                        PrepareBanner(request.bannerSlot, request.bannerListener);
                    }
                }
                this.pendingRequests.clear();
            }
        }

        this.OnInsentive(this.services.getSettingsConfig().getSettings());
        this.timers.refreshPlacements();
    }

    /**
     * Without loaded settings, or with loading off, the request is queued and a settings retry is
     * requested. Otherwise BannerLoadTask is posted to the UI thread.
     */
    public void PrepareBanner(String slotName, BannerEventListener onLoad){
        if (!this.services.isSettingsLoaded() || !this.loadingEnabled){
            synchronized (this.pendingRequests) {
                PendingRequest request = new PendingRequest();
                request.projectId = this.projectId;
                request.bannerSlot = slotName;
                request.bannerListener = onLoad;
                this.pendingRequests.add(request);
            }
            this.services.retryFailedSettings();
        }else{
            activity.runOnUiThread(new BannerLoadTask(this, slotName, onLoad));
        }
    }

    /**
     * A null slot name never matches a pool and is never tracked in slotStates.
     */
    public void PrepareVideo(final RewardedLoadListener callback) { this.PrepareVideo(callback, null); }

    /**
     * Queued like banners when settings are missing or loading is off. Otherwise the slot's pool
     * is looked up. For the empty pool the cache is tried first; on a miss, an auction runs over
     * the adapters of each eligible mediator and the winner's displayer is loaded. The outcome
     * updates slotStates, the cache, lastRequestId and requestCounter.
     */
    public void PrepareVideo(final RewardedLoadListener callback, final String slotName) {
        if (!this.services.isSettingsLoaded() || !this.loadingEnabled){
            synchronized(this.pendingRequests) {
                PendingRequest request = new PendingRequest();
                request.projectId = this.projectId;
                request.rewardedCallback = callback;
                request.rewardedSlot = slotName;
                this.pendingRequests.add(request);
            }
            this.services.retryFailedSettings();
            return;
        }


        //По слоту находим нужный пул
        String slotPool = "";

        //проверяем на пул
        if(slotPools.containsKey(slotName))
        {
            slotPool = slotPools.get(slotName);
        }

        // Only the empty pool uses the cache. A slot mapped to a pool always starts a new auction.
        if(slotPool.isEmpty())
        {
            // onFailed below stores setRewarded(true, null). While the cache reports hasRewarded,
            // each request fails at once without an auction.
            if (this.adCache.hasRewarded()) {
                callback.onLoadFailed("Previous result failed, still cached");
                return;
            }

            // A loaded but unshown displayer is handed out again. The slot name goes into
            // adCache.events, and ShowVideo removes the state of every slot listed there on each
            // show.
            RewardedInstance displayer = adCache.getRewarded();
            if (displayer != null) {
                Logger2.info("Previous displayer was not shown and is still cached");
                if (slotName != null && !slotName.isEmpty()) {
                    adCache.events.add(slotName);
                    slotStates.put(slotName, SlotState.PREPARED);
                }
                callback.onLoaded(displayer);
                return;
            }
        }

        RewardedWaterfall slot = new RewardedWaterfall(this, this.projectId);
        if (slotName != null && !slotName.isEmpty())
            slotStates.put(slotName, SlotState.PREPARING);

        Logger2.info("Preparing video for " + slot.toString());

        // A mediator is skipped when it is in the fail list, not enabled for the pool, or returns
        // no adapter. Only mediators that added an adapter get onRewardedRequest.
        for (AdMediator integration : this.integrations) {
            if (IsInFailList(integration)) {
                continue;
            }
            if (!integration.isEnabledFor(slotPool)) {
                continue;
            }
            RewardedAdapter adapter = integration.createRewardedAdapter(slot, slotPool);
            if (adapter == null)
                continue;
            slot.addAdapter(adapter);
            integration.onRewardedRequest();
        }

        //report an auction that is about to start without bidders
        if(slot.getAdapters().isEmpty())
        {
            // The alert does not stop the request. The auction still starts, and its listener
            // handles the empty result.
            this.services.alertError("GSAds: PrepareVideo tries to start auction without bidders "+"for slotID: "+slot.getPlacementId(),"ads_check_video_auction_bidders");
        }

        // Each auction receives the current requestCounter. Every failure exit reports to the
        // callback and removes the slot's state, so only a successful load leaves the slot
        // PREPARED.
        Auction auction = new Auction(this, this.GetStats(), this.services.getDataStore(), slot, new AuctionListener() {
            @Override
            public void onAuctionFinished(final Auction auction, final BidEntry bid) {
                // No winner also resets requestCounter to 0. The missing-displayer case below
                // leaves the counter as it is.
                if (bid == null) {
                    Logger2.warn("Auction failed with no winner");
                    if (slotName != null && !slotName.isEmpty())
                        slotStates.remove(slotName);
                    callback.onLoadFailed("There's no winner in auction");
                    requestCounter = 0;
                    return;
                }

                final RewardedInstance displayer = bid.bidder.createBid(bid);

                if (displayer == null) {
                    Logger2.warn("Auction failed with no displayer");
                    if (slotName != null && !slotName.isEmpty())
                        slotStates.remove(slotName);
                    callback.onLoadFailed("Bidder didn't provide displayer");
                    return;
                }

                GetStats().onRequestVideo(slot.getPlacementId(), bid.bidder.getId(), getStatsNetwork(GSAds.this, bid.bidder.getId()));
                final RewardedAdapter adapter = bid.bidder;

                // With server callbacks enabled, a winner without an impression id is treated as a
                // failed load. Otherwise lastRequestId, which is later sent with the impression,
                // would be empty.
                String currentImpressionId = auction.getWinnerId();
                if(AdsSettings.useServerCallback)
                {
                    if (currentImpressionId == null || currentImpressionId.equals(""))
                    {
                        Logger2.warn("Auction failed with no impression id");
                        if (slotName != null && !slotName.isEmpty())
                            slotStates.remove(slotName);
                        callback.onLoadFailed("Bidder didn't provide displayer");
                        return;
                    }
                }
                // On success the winner id becomes lastRequestId, the slot turns PREPARED, the
                // callback gets the displayer, and the cache stores it for reuse.
                // nextRequestNumber then advances the counter, so consecutive successes pass 0, 1,
                // 2 to later auctions.
                displayer.load(contextOf(GSAds.this), new AdLoadCallback() {
                    @Override
                    public void onLoaded() {
                        Logger2.info("Request completed");
                        lastRequestId = currentImpressionId;
                        if (slotName != null && !slotName.isEmpty())
                            slotStates.put(slotName, SlotState.PREPARED);
                        callback.onLoaded(displayer);
                        GetStats().onRequestVideoCompleted(slot.getPlacementId(), adapter.getId(), displayer.getAdUnitId(), displayer.getPlacementId(), getStatsNetwork(GSAds.this, adapter.getId()));

                        adCacheOf(GSAds.this).setRewarded(false, displayer);

                        nextRequestNumber(GSAds.this);
                    }

                    // A failed load stores a failure in the cache, so the next empty-pool
                    // PrepareVideo fails at once while the cache still reports it. It also resets
                    // requestCounter to 0.
                    @Override
                    public void onFailed(String error) {
                        Logger2.warn("Request failed "+error);
                        if (slotName != null && !slotName.isEmpty())
                            slotStates.remove(slotName);
                        callback.onLoadFailed("Displayer failed to prepare video");
                        GetStats().onRequestVideoFailed(slot.getPlacementId(), adapter.getId(), error, displayer.getAdUnitId(), displayer.getPlacementId(), getStatsNetwork(GSAds.this, adapter.getId()));

                        adCacheOf(GSAds.this).setRewarded(true, null);

                        requestCounter = 0;
                    }
                });
            }
        }, this.requestCounter);

        auction.startAuction();
    }

    /**
     * Follows the PrepareVideo pattern with three differences. Only the default placement uses the
     * cache. Every mediator is asked for bidders, with no fail-list or pool filter. No request
     * counter or slot state is kept. slotName must be non-null here.
     */
    public void PrepareInterstitial(String slotName, final InterstitialCallback callback, final AdType auctionType) {
        if (!this.services.isSettingsLoaded() || !this.loadingEnabled){
            synchronized(this.pendingRequests) {
                PendingRequest request = new PendingRequest();
                request.projectId = this.projectId;
                request.interstitialCallback = callback;
                request.interstitialAuction = auctionType;
                request.interstitialSlot = slotName;
                this.pendingRequests.add(request);
            }
            this.services.retryFailedSettings();
            return;
        }

        // Cache reuse applies only when slotName equals AdsSettings.defaultPlacement. Any other
        // slot always runs a fresh auction.
        if (slotName.equals(AdsSettings.defaultPlacement)) {
            if (this.adCache.hasInterstitial()) {
                callback.onError("Previous result failed, still cached");
                return;
            }

            InterstitialProvider displayer = this.adCache.getInterstitial();
            if (displayer != null) {
                Logger2.info("Previous diplayer was not shown and is still cached");
                callback.onAdReady(displayer);
                return;
            }
        }

        final InterstitialPlacement slot = new InterstitialPlacement(this, this.projectId);

        Logger2.info("Preparing interstitial for " + slot.toString() + " type " + auctionType);

        // Each mediator adds its own bidders to slot for this slot name and auction type.
        for (AdMediator integration : this.integrations)
            integration.requestInterstitials(slotName, slot, auctionType);

        //report an auction that is about to start without bidders
        if(slot.getBidders().isEmpty())
        {
            // As with rewarded requests, the alert does not stop the auction.
            this.services.alertError("GSAds: PrepareInterstitial tries to start auction without bidders "+"for slotID: "+slot.getName() + ", and type: " + auctionType, "ads_check_interstitial_auction_bidders");
        }

        com.jalnolix.gsads.interstitial.auctions.Auction auction = new com.jalnolix.gsads.interstitial.auctions.Auction(this, this.GetStats(), this.services.getDataStore(), slot, new com.jalnolix.gsads.interstitial.auctions.AuctionListener() {
            @Override
            public void onAuctionFinished(final com.jalnolix.gsads.interstitial.auctions.Auction auction, final Bid bid) {
                if (bid == null) {
                    Logger2.warn("Auction failed with no winner");
                    callback.onError("There's no winner in auction");
                    return;
                }

                final InterstitialProvider provider = bid.bidder.createAd(bid);

                if (provider == null) {
                    Logger2.warn("Auction failed with no displayer");
                    callback.onError("Bidder didn't provide displayer");
                    return;
                }

                GetStats().onRequestVideo(slot.getName(), bid.bidder.getName(), getStatsNetwork(GSAds.this, bid.bidder.getName()));
                final InterstitialBidder adapter = bid.bidder;
                // On success the provider goes to the callback and then into the cache. On failure
                // a cached failure is stored, and the next default-placement request answers it
                // with an error.
                provider.initialize(contextOf(GSAds.this), new AdLoadCallback() {
                    @Override
                    public void onLoaded() {
                        Logger2.info("Request completed");
                        callback.onAdReady(provider);
                        GetStats().onRequestVideoCompleted(slot.getName(), adapter.getName(), provider.getAdUnitId(), "", getStatsNetwork(GSAds.this, adapter.getName()));

                        adCacheOf(GSAds.this).setInterstitial(false, provider);
                    }

                    @Override
                    public void onFailed(String error) {
                        Logger2.warn("Request failed "+error);
                        callback.onError("Displayer failed to prepare video");
                        GetStats().onRequestVideoFailed(slot.getName(), adapter.getName(), error, provider.getAdUnitId(), "", getStatsNetwork(GSAds.this, adapter.getName()));

                        adCacheOf(GSAds.this).setInterstitial(true, null);
                    }
                });
            }
        });

        auction.runAuction();
    }

    public void PrerollEnded() {
        prerollManager.onEnded();
    }

    /**
     * Affects only banners attached later. The active banner stays where it is.
     */
    public void SetBannerGravityVertical(BannerPosition gravity){
        Logger2.info("GSAds: SetBannerGravityVertical: "+bannerGravity+" -> "+gravity);
        bannerGravity = gravity;
    }

    /**
     * Warns but still acts when the displayer is not the active banner. On the UI thread,
     * setRefreshInterval receives View.GONE when visibility is 0 and View.VISIBLE otherwise.
     */
    public void SetBannerVisibility(BannerHandler displayer, int visibility){
        if (displayer == null){
            Logger2.error("!!!! Trying to set banner's visibility while passed displayer is null");
            return;
        }
        if (displayer != activeBanner){
            Logger2.warn("!!!! Trying to set banner's visibility for non active banner");
        }
        activity.runOnUiThread(() -> {
            int interval = visibility == 0 ? View.GONE : View.VISIBLE;
            displayer.setRefreshInterval(interval);
        });
    }

    /**
     * This method and the SetUser methods below forward the value to every registered mediator in
     * order. Mediators added later do not receive earlier values.
     */
    @Override
    public void SetDaysSinceInstall(int days) {
        for (AdMediator integration : this.integrations) {
            integration.SetDaysSinceInstall(days);
        }
    }

    public void SetInsentiveListener(InsentiveListener listener) {
        this.rewardDispatcher.setListener(listener);
    }

    @Override
    public void SetUserCountry(String country) {
        for (AdMediator integration : this.integrations) {
            integration.SetUserCountry(country);
        }
    }

    @Override
    public void SetUserID(String userID) {
        for (AdMediator integration : this.integrations) {
            integration.SetUserID(userID);
        }
    }

    @Override
    public void SetUserIap(boolean hasIap) {
        for (AdMediator integration : this.integrations) {
            integration.SetUserIap(hasIap);
        }
    }

    @Override
    public void SetUserOrganic(boolean organic) {
        for (AdMediator integration : this.integrations) {
            integration.SetUserOrganic(organic);
        }
    }

    /**
     * Maps a network key to its test bidder class. FB, GI, UNITY, VUNGLE, ADMOB, FB-N and ADMOB-N
     * set winnerForTest. ADC, HYPRMX, MOPUB and MOPUB-N only raise an alert. Any other key changes
     * nothing, and keys are case-sensitive.
     */
    public void SetWinner(String winner) {
        if (winner.equals("FB")) this.SetWinnerForTest(FbRewardedBidder.class);
        if (winner.equals("ADC")) {
            this.services.alertError("GSAds: SetWinner: attempt to use deprecated Adcolony integration, please switch off in settings", "ads_check_integration_adcolony");
        }
        if (winner.equals("GI")) this.SetWinnerForTest(InhouseRewardedAd.class);
        if (winner.equals("UNITY")) this.SetWinnerForTest(UnityAdsRewardedAdapter.class);
        if (winner.equals("VUNGLE")) this.SetWinnerForTest(VungleBidder.class);
        if (winner.equals("ADMOB")) this.SetWinnerForTest(AdmobRewardedBidder.class);
        if (winner.equals("HYPRMX")) {
            this.services.alertError("GSAds: SetWinner: attempt to use deprecated Hyprmx integration, please switch off in settings", "ads_check_integration_hyprmx");
        }
        if (winner.equals("MOPUB")) {
            this.services.alertError("GSAds: SetWinner: attempt to use deprecated Mopub integration, please switch off in settings", "ads_check_integration_mopub");
        }
        if (winner.equals("FB-N")) this.SetWinnerForTest(FacebookNativeLoader.class);
        if (winner.equals("ADMOB-N")) this.SetWinnerForTest(AdmobNativeBidder.class);
        if (winner.equals("MOPUB-N")) {
            this.services.alertError("GSAds: SetWinner: attempt to use deprecated Mopub-n integration, please switch off in settings", "ads_check_integration_mopub_n");
        }

    }

    public void SetWinnerForTest(Class winner) {
        this.winnerForTest = winner;
    }

    /**
     * A second ShowBanner replaces activeBanner after a warning; the earlier banner is not hidden
     * here. activeBanner is set before the task is posted, and attachActiveBanner reads this field
     * rather than a parameter.
     */
    public void ShowBanner(BannerHandler displayer, BannerMessageListener messageListener){
        if (activeBanner != null){
            Logger2.warn("ShowBanner: trying to show banner while other displayer already active: "+activeBanner);
        }
        if (displayer == null){
            Logger2.error("ShowBanner: trying to show banner while passed displayer is null");
            if (messageListener != null) messageListener.onNotDisplayed("Displayer");
            return;
        }
        activeBanner = displayer;
        activity.runOnUiThread(new BannerShowTask(this, messageListener));
    }

    /**
     * Does nothing unless test mode is on. context is the activity stored by Init, so the cast
     * holds.
     */
    public void ShowDebugPopup(final String showed) {
        if (!AdsSettings.testModeEnabled)
            return;

        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder((Activity)GSAds.contextOf(GSAds.this));
                alert.setTitle("Auction finished");
                alert.setMessage(showed).setCancelable(true).show();
            }
        });
    }

    /**
     * Expects a non-null displayer. Unlike ShowVideo, it leaves the cache, slot states, timers and
     * lastNetwork alone. It only sets activeVideo, shows the ad and records the incentive as
     * shown.
     */
    public void ShowInsentive(final Activity activity, final RewardedInstance displayer, final RewardedCallback callback) {
        if (this.activeVideo != null) {
            Logger2.warn("Trying to show video while other displayer already active: " + this.activeVideo);
        }
        this.activeVideo = displayer;
        displayer.show(this, activity, callback);
        GetStats().onIncentiveShown(displayer.getAdUnitId(),displayer.getPlacementId());
    }

    public void ShowInterstitial(String slotName, final Activity activity, final InterstitialProvider displayer, InterstitialListener callback) {
        // The interstitial cache is reset before any check, so the reset happens even when the
        // show is rejected below.
        adCache.resetInterstitial();

        if (this.activeInterstitial != null) {
            Logger2.warn("Trying to show ad while other displayer already active: " + this.activeInterstitial);
        }

        if (displayer == null) {
            Logger2.error("!!!! Trying to show interstitial while passed displayer is null");
            callback.onAdFailed("Displayer");
            return;
        }

        // A native displayer is rejected for interstitial display. ShowNative requires the
        // opposite.
        if (displayer.isNative()) {
            Logger2.error("!!!! Trying to show interstitial even thou it's a Native Ad");
            callback.onAdFailed("Native");
            return;
        }

        // Active state is recorded before load so DisplayerInterstitialFinished can match this
        // displayer.
        this.activeInterstitial = displayer;
        this.activeGameSlot = slotName;
        this.lastNetwork = displayer.getBidder().getName();
        displayer.load(this, activity, callback);
        GetStats().onVideoStarted(slotName, displayer.getPlacement().getName(), displayer.getBidder().getName(), displayer.getAdUnitId(), "", displayer.getNetworkName());
    }

    /**
     * Mirrors ShowInterstitial for native ads. It passes the caller's view groups and click views
     * to show and leaves lastNetwork unchanged.
     */
    public void ShowNative(String slotName, final Activity activity, final InterstitialProvider displayer, InterstitialListener callback, ViewGroup adContainer, ViewGroup adChoices, ViewGroup inflatePlace, List<View> clickViews) {
        adCache.resetInterstitial();

        if (this.activeInterstitial != null) {
            Logger2.warn("Trying to show ad while other displayer already active: " + this.activeInterstitial);
        }

        if (displayer == null){
            Logger2.error("!!!! Trying to show native while passed displayer is null");
            callback.onAdFailed("Displayer");
            return;
        }

        if (!displayer.isNative()) {
            Logger2.error("!!!! Trying to show native even thou it's an interstitial");
            callback.onAdFailed("Native");
            return;
        }

        this.activeInterstitial = displayer;
        this.activeGameSlot = slotName;
        displayer.show(this, activity, callback, adContainer, adChoices, inflatePlace, clickViews);
        GetStats().onVideoStarted(slotName, displayer.getPlacement().getName(), displayer.getBidder().getName(), displayer.getAdUnitId(), "", displayer.getNetworkName());
    }

    public void ShowPreroll(final Activity activity, final PrerollListener callback) { this.prerollManager.show(activity, callback); }

    /**
     * A null displayer fails the callback, if there is one, and changes nothing else. Otherwise
     * the cache is told the displayer is dismissed, slot states are cleared, the active fields and
     * timers are set, and the ad is shown.
     */
    public void ShowVideo(String slotName, final Activity activity, final RewardedInstance displayer, final RewardedCallback callback, List<String> tags) {
        if (this.activeVideo != null) {
            Logger2.warn("ShowVideo: trying to show video while other displayer already active: " + this.activeVideo);
        }
        if (displayer == null){
            Logger2.error("ShowVideo: trying to show video while passed displayer is null");
            if (callback != null) callback.onFailed("Video is not prepared for displayer");
            return;
        }

        adCache.onRewardedDismissed(displayer);
        if (this.slotStates.containsKey(slotName)) {
            this.slotStates.remove(slotName);
        }
        // adCache.events lists slots that received a cached displayer. Their states are removed
        // too, since those slots may hold the same displayer being shown.
        for (String e: adCache.events) {
            if (this.slotStates.containsKey(e)) {
                this.slotStates.remove(e);
            }
        }
        this.activeVideo = displayer;
        this.activeGameSlot = slotName;
        this.activeVideoTags = tags;
        // The placement is registered before it is marked shown. ShownSlot also registers first,
        // before it reads the timers.
        this.timers.registerPlacement(slotName);
        this.timers.shown(slotName);
        this.lastNetwork = displayer.getAdapter().getId();
        displayer.show(this, activity, callback);
        GetStats().onVideoStarted(slotName, displayer.getRequest().getPlacementId(), displayer.getAdapter().getId(), displayer.getAdUnitId(), displayer.getPlacementId(), displayer.getNetworkName());
    }

    public void ShownPreroll(String path) {
        GetStats().onPrerollPlayed(this.prerollManager.getStatsName(path));
    }

    /**
     * Reports a slot appearing on screen, along with whether its timer has passed and whether it
     * is eligible. A null displayer reports empty placement and adapter ids.
     */
    public void ShownSlot(String slotName, RewardedInstance displayer, boolean isAlreadyPrepared){
        this.timers.registerPlacement(slotName);
        boolean canShow = this.timers.isPassed(slotName);
        boolean isEligible = this.timers.isEligible(slotName);
        if (displayer == null){
            GetStats().onSlotOnScreen(slotName, "", "", canShow, isEligible, isAlreadyPrepared);
            return;
        }
        GetStats().onSlotOnScreen(slotName, displayer.getRequest().getPlacementId(), displayer.getAdapter().getId(), canShow, isEligible, isAlreadyPrepared);
    }

    /**
     * Locks integrations, the same monitor OnInternetAvailable holds while iterating, so an
     * addition waits for that loop to end. Returns this for chaining.
     */
    public GSAds WithIntegration(AdMediator integration) {
        synchronized(this.integrations) {
            this.integrations.add(integration);
            return this;
        }
    }

    /**
     * Appends to slots and returns this. The prepare paths in this class build their own
     * placements and do not read this list.
     */
    public GSAds WithSlot(RewardedWaterfall slot) {
        Logger2.info("With slot: " + slot.toString());
        this.slots.add(slot);
        return this;
    }

    /**
     * For supported keys the config must contain app and key, or org.json's getString throws
     * JSONException. FB and ADMOB also accept optional interstitial, native and banner ids, which
     * are null when absent. The two constructors take native and interstitial in opposite orders.
     * ADC, HYPRMX and MOPUB alert and fall through to null, as does any unknown key.
     */
    public final AdMediator createIntegration(String key, JSONObject config) throws JSONException {
        if (key.equals("FB")) {
            String interstitial = null;
            if (config.has("interstitial"))
                interstitial = config.getString("interstitial");

            String nativeAd = null;
            if (config.has("native"))
                nativeAd = config.getString("native");

            String banner = null;
            if (config.has("banner"))
                banner = config.getString("banner");

            return new FacebookMediator(this, activity, config.getString("app"), config.getString("key"), interstitial, nativeAd, banner);
        } else if (key.equals("ADC")) {
            this.services.alertError("GSAds: CreateIntegration: attempt to use deprecated Adcolony integration, please switch off in settings", "ads_check_integration_adcolony");
        } else if (key.equals("GI")) {
            // The in-house mediator is also registered with rewardDispatcher, the same object that
            // receives IncomingEvent and OnInsentive.
            GsInhouseMediator ret = new GsInhouseMediator(this.activity, config.getString("app"), this);
            this.rewardDispatcher.register(ret);
            return ret;
        } else if (key.equals("UNITY")) {
            return new UnityAdsIntegration(this, this.activity, config.getString("app"), config.getString("key"));
        } else if (key.equals("VUNGLE")) {
            return new VungleMediator(this, this.activity, config.getString("app"), config.getString("key"));
        } else if (key.equals("ADMOB")) {
            String nativeAd = null;
            if (config.has("native"))
                nativeAd = config.getString("native");

            String interstitial = null;
            if (config.has("interstitial"))
                interstitial = config.getString("interstitial");

            String banner = null;
            if (config.has("banner"))
                banner = config.getString("banner");

            return new AdmobMediator(this, this.activity, config.getString("app"), config.getString("key"), nativeAd, interstitial, banner);
        } else if (key.equals("HYPRMX")) {
            this.services.alertError("GSAds: CreateIntegration: attempt to use deprecated Hyprmx integration, please switch off in settings", "ads_check_integration_hyprmx");
        } else if (key.equals("MOPUB")) {
            this.services.alertError("GSAds: CreateIntegration: attempt to use deprecated Mopub integration, please switch off in settings", "ads_check_integration_mopub");
        }
        return null;
    }

    /**
     * Matches the name case-insensitively and checks admob before fb, so a name containing both
     * uses the AdMob flags. For example, "AdMob_Rewarded" maps through personalizedAdsAdmobSet and
     * personalizedAdsAdmob to YES, NO or UNKNOWN. An empty or unmatched name gives UNKNOWN.
     */
    public final TriState resolveStatsNetwork(String sourceNetwork) {
        if(sourceNetwork.isEmpty()) {
            return TriState.UNKNOWN;
        }

        if(sourceNetwork.toLowerCase().contains("admob")) {
            return this.statsFromFlags(personalizedAdsAdmobSet, personalizedAdsAdmob);
        }

        if(sourceNetwork.toLowerCase().contains("fb")) {
            return this.statsFromFlags(personalizedAdsMetaSet, personalizedAdsMeta);
        }

        return TriState.UNKNOWN;
    }

    /**
     * With no answer yet the result is UNKNOWN, whatever enabled holds. Once answered, it is YES
     * or NO.
     */
    public final TriState statsFromFlags(boolean set, boolean enabled) {
        if(set) {
            return enabled ? TriState.YES : TriState.NO;
        }

        return TriState.UNKNOWN;
    }

    /**
     * Null and empty names are rejected first, so no map lookup happens for them.
     */
    public final boolean isSlotInState(String slotName, SlotState state) {
        return slotName != null && !slotName.isEmpty() && this.slotStates.containsKey(slotName) && this.slotStates.get(slotName) == state;
    }

    public static boolean GetConsentPersonalizedAdsAdmob() {
        return personalizedAdsAdmob;
    }

    /**
     * Acts only on the two exact vendor ids; any other id is logged and ignored. The Meta answer
     * is also passed to FacebookSdk's advertiser id collection setting before the flags are
     * stored.
     */
    public static void OnConsentPersonalizedAdsChangedVendor(String vendorId, boolean accepted) {
        Logger2.info("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: " + vendorId + ": " + accepted);

        if (vendorId.compareTo("PERSONALIZED_ADS_META") == 0) {
            Logger2.info("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: change Meta flag");

            //try FB/Meta now
            FacebookSdk.setAdvertiserIDCollectionEnabled(accepted);

            //don't overwrite earlier false value with default false
            personalizedAdsMeta = accepted;
            personalizedAdsMetaSet = true;
        } else if (vendorId.compareTo("PERSONALIZED_ADS_ADMOB") == 0) {
            Logger2.info("GSConsent [ads]: OnConsentPersonalizedAdsChangedVendor: change Admob flag");
            personalizedAdsAdmob = accepted;
            //don't overwrite earlier false value with default false
            personalizedAdsAdmobSet = true;
        }
    }

    public static void SetAllowedOrientations(Orientation allowedOrientation){
        AdsSettings.allowedOrientation = allowedOrientation;
    }

    /**
     * isTest is stored as 1 or 0. The device id is stored as given, even when debug mode is turned
     * off.
     */
    public static void SetDebugMode(boolean enable, String deviceId){
        AdsSettings.isTest = enable ? 1 : 0;
        AdsSettings.testDeviceId = deviceId;
    }

    /**
     * If the manager creates a banner, the ad is requested for the slot. Otherwise the listener
     * gets an error saying whether no provider exists or none was selected, with Unknown as the
     * fallback.
     */
    public static void loadBannerForSlot(GSAds instance, String slotName, BannerEventListener listener){
        BannerManager manager = instance.GetBannerManager();
        BannerHandler banner = manager.createBanner(instance.activity);
        if (banner != null){
            banner.requestAd(slotName, listener);
        }else{
            String errorMsg = "Unknown";
            if (!manager.hasProviders()){
                errorMsg = "No banner provider available (is it configured on server?)";
            }else if (!manager.hasSelectedProvider()){
                errorMsg = "No banner provider was chosen among available (server side configured to use: "+AdsSettings.bannerProvider+")";
            }
            listener.onEvent(errorMsg);
        }
    }

    /**
     * Expects activeBanner to be set, as ShowBanner does before posting its task. The banner is
     * shown in the view the manager returns for the current gravity.
     */
    public static void attachActiveBanner(GSAds instance, BannerMessageListener listener){
        ViewGroup rootView = instance.GetBannerManager().getBannerView(instance.activity, instance.bannerGravity);
        instance.activeBanner.show(rootView, listener);
    }

    public static TriState getStatsNetwork(GSAds instance, String network){
        return instance.resolveStatsNetwork(network);
    }

    /**
     * One queued Prepare call. Usually only one group of fields is set, but replay checks the
     * rewarded callback, the interstitial callback and the banner slot separately and runs each
     * one that is non-null. projectId is recorded but not read in this class.
     */
    public class PendingRequest {
        public String projectId;
        public RewardedLoadListener rewardedCallback;
        public String rewardedSlot;
        public InterstitialCallback interstitialCallback;
        public String interstitialSlot;
        public AdType interstitialAuction;
        public String bannerSlot;
        public BannerEventListener bannerListener;
    }
    /**
     * Created in Init. Every access in this class happens inside a synchronized block on the list
     * itself.
     */
    public List<PendingRequest> pendingRequests;

    public static Context contextOf(GSAds instance){ return instance.context; }
    public static AdStateCache adCacheOf(GSAds instance){ return instance.adCache; }
    public static Map slotStatesOf(GSAds instance){ return instance.slotStates; }
    /**
     * Both setters return the value they store.
     */
    public static int setRequestCounter(GSAds instance, int value){ instance.requestCounter = value; return value; };
    /**
     * Post-increment: returns the number before advancing. With the counter at 2 it returns 2 and
     * leaves 3.
     */
    public static int nextRequestNumber(GSAds instance){ return instance.requestCounter++; }
    public static String setLastRequestId(GSAds instance, String value){ instance.lastRequestId = value; return value; }

    /**
     * A null listener or a call before Init throws inside the try. The error is only logged, and
     * the listener is not registered.
     */
    public void AddActivityLifecycleListener(LifecycleListener Listener)
    {
        try {
            Logger2.info("GSAds: AddActivityLifecycleListener: adding new listener: "+Listener.toString());
            this.lifecycleListeners.add(Listener);
            Logger2.info("GSAds: AddActivityLifecycleListener: now amount is: "+lifecycleListeners.size());
        }
        catch (Exception e)
        {
            Logger2.error("GSAds: AddActivityLifecycleListener: something gone wrong during adding: " + e.getMessage());
        }
    }
}
