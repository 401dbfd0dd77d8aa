/*
 * Bridges a native game engine to an ads and game-services SDK through static state only.
 * initGIAds builds the services object and registers settings and attribution listeners, and
 * checkGiServicesInit finishes setup lazily (ads, gameplay, D2D, attribution, GSTraf) on the first
 * call made after user parameters are known. Rewarded video and interstitial each run a request
 * step and then a show step, guarded by atomic in-progress flags, and report outcomes to native
 * code with 0 for success, 1 for skipped and 2 for failure. User parameters are saved to shared
 * preferences, so a later launch can initialize without waiting for them to arrive again.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialCallback;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedLoadListener;
import com.jalnolix.gsattribution.DralatecAttribution;
import com.jalnolix.gsconsent.ConsentCategory;
import com.jalnolix.gsconsent.ConsentListener;
import com.jalnolix.gsconsent.ConsentStatus;
import com.jalnolix.gsconsent.ConsentVendor;
import com.jalnolix.gsconsent.GSConsent;
import com.jalnolix.gsd2d.GSD2DService;
import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.GameServicesListener;
import com.jalnolix.gsservices.ServiceCallback;
import com.jalnolix.gsservices.billing.PurchaseError;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.SettingsListener;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.Orientation;
import com.jalnolix.gstraf.GSTraf;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the process has one ad and services session, and native code can call
 * any method without an instance.
 */
public class AndroidVideoAdvertisementManager {
    private static GSAds mGiAds;
    /**
     * Holds the loaded rewarded ad from a successful load in cacheVideo until the show's outcome
     * callback clears it; cacheVideo also clears it before each new load, so
     * isRewardedVideoPrepared reads false while a load is pending.
     */
    private static RewardedInstance mDisplayer;
    private static String mAppId;
    private static String mUserId;
    private static String mAwsAppID;
    private static String mAwsKey;
    private static String mAttributionId;
    private static String mDev2devAppKey;
    private static String mDev2devAppSecret;

    /**
     * logEvent compares only against EVENT_TYPE_CUSTOM, so any other type value, including
     * EVENT_TYPE_GAME, is sent as a game event.
     */
    private static final int EVENT_TYPE_GAME = 0;
    private static final int EVENT_TYPE_CUSTOM = 1;

    /**
     * Becomes true only after every step of checkGiServicesInit succeeds; from then on that method
     * returns true immediately without touching the services again.
     */
    private static boolean mAlreadyInit = false;

    private static GameServices mGiServices;
    private static GSGameplay mGiGameplay;
    private static GSTraf mGiTraf;
    private static DralatecAttribution mAttribution;
    private static GSD2DService mGiDev2Dev;

    /**
     * Set by cacheVideo just before PrepareVideo and cleared in both load callbacks; while it is
     * set, further cacheVideo and showVideo calls are refused with code 2.
     */
    private static AtomicBoolean mVideoRequestInProgress = new AtomicBoolean(false);
    /**
     * Set by showVideo before ShowVideo and cleared by the failed, skipped and completed
     * callbacks; while it is set, new requests and shows are refused.
     */
    private static AtomicBoolean mVideoDisplayingInProgress = new AtomicBoolean(false);

    /**
     * Interstitial counterparts of the video flags, with the same set and clear points in
     * cacheInterstitial and showInterstitial.
     */
    private static AtomicBoolean mInterstitialRequestInProgress = new AtomicBoolean(false);
    private static AtomicBoolean mInterstitialDisplayingInProgress = new AtomicBoolean(false);
    private static InterstitialProvider mInterstitialDisplayer;
    /**
     * When true, initGIAds turns on debug mode and cacheInterstitial prepares the "test" placement
     * instead of AdsSettings.defaultPlacement.
     */
    private static boolean mTestInterstitialEnabled = false;

    private static GSConsent mConsent;

    private static boolean mWithABTestsSupport = false;

    /**
     * 0 means no settings result has arrived yet, 1 means settings were updated and 2 means they
     * failed; the same code is passed to onGiAdsSettingsLoaded.
     */
    private static AtomicInteger mGiAdsSettingsLoadingState = new AtomicInteger(0);


    /**
     * Stores the consent service so consentIsBannerShown and consentShowPreferenceCenter can reach
     * it; the listener attached here only logs changes.
     */
    private static void SetupConsent(GSConsent c)
    {
        mConsent = c;
        mConsent.SetListener(new ConsentListener() {
            @Override
            public void onVendorStatusChanged(ConsentVendor vendor, ConsentStatus status, String reason) {
                Log.d("GSAds", "GSConsent [main app]: OnConsentChangedVendor: vendor = " + vendor + ", status = " + status + ", reason = " + reason);
            }

            @Override
            public void onStarted() {
                Log.d("GSAds", "GSConsent [main app]: OnReady");
            }

            @Override
            public void onCategoryStatusChanged(ConsentCategory category, ConsentStatus status, String reason) {
                Log.d("GSAds", "GSConsent [main app]: OnConsentChangedCategory: category = " + category + ", status = " + status + ", reason = " + reason);
            }
        });
    }

    /**
     * Implemented in native code; receives the "af_dp" value taken from attribution data, and
     * receives the settings result code (1 or 2).
     */
    public static native void onProcessDeepLink(String data);
    public static native void onGiAdsSettingsLoaded(int code);

    /**
     * Calling checkGiServicesInit here can itself trigger lazy init, so the result is forwarded
     * only once the services are fully initialized.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (checkGiServicesInit())
            mGiServices.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must run before the other methods; until it has created mGiServices, they return early or
     * report failure code 2.
     */
    public static void initGIAds(String appId, String awsAppID, String awsKey, String attrId, String awsSender, String d2dAppKey, String d2dAppSecret,
                                 boolean logsEnabled, boolean mirrorEnabled, boolean enableDisplayInterstitial, boolean withABTestsSupport)
    {
        // A later call does nothing once the services exist, while a constructor failure leaves
        // mGiServices null, so calling again retries.
        if (mGiServices != null)
            return;
        mTestInterstitialEnabled = enableDisplayInterstitial;
        // The mirror flag is only looked at inside this branch, so mirrorEnabled has no effect
        // unless the build is DEBUG or logsEnabled is true.
        if (XGenEngineStarter.DEBUG || logsEnabled)
        {
            GameServices.setLogging(true);
            if (mirrorEnabled){
                Log.d(TAG, "Debug mirror enabled");
                GameServices.setDebugMirrorEvents(true);
            }
        }
        if (XGenEngineStarter.DEBUG){
            Log.d(TAG, "Event debug mode enabled");
            GameServices.setRetryLimit(1);
        }
        // Test interstitial mode turns logging on even when logsEnabled is false and the build is
        // not DEBUG.
        if (mTestInterstitialEnabled)
        {
            GameServices.setLogging(true);
            GSAds.SetDebugMode(true, "YOUR_TEST_DEVICE_ID");
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
        }

        GSAds.SetAllowedOrientations(Orientation.Rotate);

        // The stream is configured only when awsSender is non-null, non-empty and not the literal
        // "none"; for example, "none" leaves the AdsSettings defaults untouched.
        if (awsSender != null && !awsSender.isEmpty() && !awsSender.equals("none")) {
            AdsSettings.awsSenderKinesis = 1;
            AdsSettings.awsKinesisDataStream = awsSender;
        }


        String lastError = "YOUR_BASE64_PUBLIC_KEY";

        SettingsStore.lastError = lastError;
        // These values are only stored here; checkGiServicesInit reads them later during lazy
        // init.
        mAppId = appId;
        mAwsAppID = awsAppID;
        mAwsKey = awsKey;
        mAttributionId = attrId;
        mDev2devAppKey = d2dAppKey;
        mDev2devAppSecret = d2dAppSecret;
        GameServices.setApiVersion("v8");

        Activity activity = XGenEngineStarter.getActivity();

        try
        {
            // Only constructs the object; init(activity), onCreate and the sub-service setup are
            // deferred to checkGiServicesInit.
            mGiServices = new GameServices(activity.getApplication(), mAppId);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Can't create GIServices" + e.getLocalizedMessage());
            return;
        }

        // Each callback stores the state before calling native code, so a
        // getABTestConfigLoadingState call made from inside onGiAdsSettingsLoaded already sees the
        // new value.
        mGiServices.setSettingsCallback(new SettingsListener()
        {
            @Override
            public void OnSettingsUpdated() {
                mGiAdsSettingsLoadingState.set(1);
                onGiAdsSettingsLoaded(1);

                Log.d(TAG, "GiAds settings received");
            }

            @Override
            public void OnSettingsFailed(String error) {
                mGiAdsSettingsLoadingState.set(2);
                onGiAdsSettingsLoaded(2);

                Log.d(TAG, "GiAds settings receive failed!!!");
            }
        });

        // Applied to the A/B test manager in checkGiServicesInit, just before init runs.
        mWithABTestsSupport = withABTestsSupport;

        mGiServices.setListener(new ServiceCallback()
        {
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData)
            {
                Log.d(TAG, "OnAppOpenAttribution: " + conversionData);

                // Every app-open attribution that carries "af_dp" is forwarded, with no
                // first-launch check.
                if (conversionData.containsKey("af_dp"))
                    onProcessDeepLink(conversionData.get("af_dp"));
            }

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData)
            {
                Log.d(TAG, "OnInstallConversionDataLoaded: " + conversionData);

                // Install conversion data forwards the deep link only when "is_first_launch" holds
                // the string "true".
                if (conversionData.containsKey("is_first_launch") && conversionData.get("is_first_launch").equals("true"))
                {
                    if (conversionData.containsKey("af_dp"))
                        onProcessDeepLink(conversionData.get("af_dp"));
                }
            }

            @Override
            public void onCampaignLoaded(String campaign) {
                Log.d(TAG, "OnCampaignLoaded: " + campaign);
            }

            @Override
            public void onInstallConversionDataFailed(String error) {
                Log.d(TAG, "OnInstallConversionDataFailed: " + error);
            }

            @Override
            public void onServiceInitialized(GameServicesListener service)
            {
                // Only services that are GSConsent instances are kept; every other initialized
                // service is ignored here.
                if (service instanceof GSConsent)
                    SetupConsent((GSConsent) service);
            }
        });

        // Has to come after mGiServices is assigned, because provideExtraParams returns early
        // while it is null; restoring saved parameters lets the first checkGiServicesInit pass the
        // extra-params gate without a fresh provideExtraParams call.
        tryToLoadExtraParamsFromPreferences();
    }

    /**
     * Requires extra parameters, so before provideExtraParams (or restored preferences) this
     * returns false and the caller's action is skipped.
     */
    public static boolean checkGiServicesInit() {
        return checkGiServicesInit(false);
    }

    /**
     * Synchronized, so concurrent callers cannot run the init steps twice at once; the steps run
     * in a fixed order (A/B flag, init, D2D, stats sender, onCreate, ads, gameplay, attribution,
     * GSTraf).
     */
    public static synchronized boolean checkGiServicesInit(boolean ignoreExtraParams) {
        if (mAlreadyInit)
            return true;

        if (mGiServices == null)
            return false;

        // ignoreExtraParams lets getGiServices(true) finish init before any user id exists.
        if (!mExtraParamsIsSet && !ignoreExtraParams)
            return false;

        Activity activity = XGenEngineStarter.getActivity();

        // The A/B test flag is set before init so that init already runs with the chosen setting.
        mGiServices.getAbTestManager().setEnabled(mWithABTestsSupport);

        try
        {
            // init returns the services object that is used from here on, and it replaces the
            // stored reference.
            mGiServices = mGiServices.init(activity);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Can't init GIServices" + e.getLocalizedMessage());
            return false;
        }

        mGiDev2Dev = (GSD2DService) mGiServices.initD2DService(mDev2devAppKey, mDev2devAppSecret);

        mGiServices.getStatsManager().activateAwsSender(activity, mAwsAppID, mAwsKey, true);

        mGiServices.onCreate();

        try
        {
            // On failure here mAlreadyInit is still false, so a later call runs every step again
            // from the top, init included.
            mGiAds = (GSAds) mGiServices.initAds(activity);
            mGiAds.GetTimers().start();
        }
        catch (Exception e)
        {
            Log.d(TAG, "Can't init GIAds" + e.getLocalizedMessage());
            return false;
        }

        mGiGameplay = (GSGameplay) mGiServices.initGameplay(activity);



        // Attribution starts only for a non-blank id; for example "  " is trimmed to empty and
        // skipped. mUserId may still be null here when init was forced with ignoreExtraParams.
        if (mAttributionId != null && !mAttributionId.trim().isEmpty())
        {
            mAttribution = new DralatecAttribution(mGiServices, mAttributionId, activity, mUserId);
            mAttribution.setSourceId(mUserId);
            Log.d(TAG, "AndroidVideoAdvertisementManager-> attributionId exists");
        }
        else
        {
            Log.d(TAG, "AndroidVideoAdvertisementManager-> attributionId is empty");
        }
        
        // GSTraf starts only when user parameters were set; after an init forced without them,
        // mAlreadyInit keeps this step from ever running later.
        if (mExtraParamsIsSet)
            mGiTraf = (GSTraf)mGiServices.initTraf("YOUR_TRAF_APP_KEY", mUserId);

        // Marked only after every step above has succeeded.
        mAlreadyInit = true;

        return true;
    }

    /**
     * Returns the stored reference whether or not init succeeded, so callers may get null or an
     * object whose lazy init has not completed.
     */
    public static GameServices getGiServices(boolean ignoreExtraParams)
    {
        checkGiServicesInit(ignoreExtraParams);

        return mGiServices;
    }

    /**
     * Delegates entirely to cacheVideo, which reports its outcome through runRequestCallback.
     */
    public static void requestVideo(String[] tags, final String[] placements)
    {
        cacheVideo();
    }

    /**
     * Implemented in native code; state is 0 for success, 1 for a skipped video (show callbacks
     * only) and 2 for failure, with desrc holding the reason text.
     */
    public static native void runRequestCallback(int state, String desrc);
    public static native void runStartCallback();
    public static native void runShowCallback(int state, String desrc);

    public static native void runInterstitialRequestCallback(int state, String desrc);
    public static native void runInterstitialStartCallback();
    public static native void runInterstitialShowCallback(int state, String desrc);

    // Caching video API

    public static void cacheVideo()
    {
        // The checks run in a fixed order: init, then an already prepared ad (reported as success
        // without loading), then the display flag, then the request flag.
        if (!checkGiServicesInit()) { runRequestCallback(2, "mGiAds is null"); return; }

        if (isRewardedVideoPrepared()) { runRequestCallback(0, ""); return; }

        if (mVideoDisplayingInProgress.get()) { runRequestCallback(2, "Video displaying is in progress"); return; }

        if (mVideoRequestInProgress.get()) { runRequestCallback(2, "Video request is in progress"); return; }

        mVideoRequestInProgress.set(true);
        // Dropping the old ad before loading makes isRewardedVideoPrepared false until onLoaded
        // delivers the new one.
        mDisplayer = null;

        RewardedLoadListener cb = new RewardedLoadListener()
        {
            @Override
            public void onLoaded(RewardedInstance displayer)
            {
                mDisplayer = displayer;
                // The native callback runs before the request flag is cleared, so a showVideo made
                // synchronously from inside it is refused with "Video request is in progress".
                runRequestCallback(0, "");
                mVideoRequestInProgress.set(false);
            }

            @Override
            public void onLoadFailed(String error)
            {
                runRequestCallback(2, error);
                mVideoRequestInProgress.set(false);
            }
        };

        mGiAds.PrepareVideo(cb);
    }

    /**
     * Same order of checks as cacheVideo, reported through the interstitial request callback.
     */
    public static void cacheInterstitial(String placement)
    {
        if (!checkGiServicesInit()) { runInterstitialRequestCallback(2, "mGiAds is null"); return; }

        if (isInterstitialPrepared(placement)) { runInterstitialRequestCallback(0, ""); return; }

        if (mInterstitialDisplayingInProgress.get()) { runInterstitialRequestCallback(2, "Interstitial displaying is in progress"); return; }

        if (mInterstitialRequestInProgress.get()) { runInterstitialRequestCallback(2, "Interstitial request in progress"); return; }

        mInterstitialRequestInProgress.set(true);
        mInterstitialDisplayer = null;

        InterstitialCallback cb = new InterstitialCallback()
        {
            @Override
            public void onAdReady(InterstitialProvider displayer)
            {
                mInterstitialDisplayer = displayer;
                runInterstitialRequestCallback(0, "");
                mInterstitialRequestInProgress.set(false);
            }

            @Override
            public void onError(String error)
            {
                // A failed load leaves no displayer, so isInterstitialPrepared and
                // showInterstitial both see none.
                mInterstitialDisplayer = null;
                runInterstitialRequestCallback(2, error);
                mInterstitialRequestInProgress.set(false);
            }
        };

        // The ad is prepared for AdsSettings.defaultPlacement, or for "test" in test mode, not for
        // the placement argument.
        if (!mTestInterstitialEnabled)
            mGiAds.PrepareInterstitial(AdsSettings.defaultPlacement, cb, AdType.INTERSTITIAL);
        else
            mGiAds.PrepareInterstitial("test", cb, AdType.INTERSTITIAL);
    }

    /**
     * Needs a prior successful cacheVideo; without one, or once the ad has expired, it reports
     * code 2 without calling the SDK.
     */
    public static void showVideo(final String placement)
    {
        if (!checkGiServicesInit()) { runShowCallback(2, "mGiAds is null"); return; }

        if (mVideoDisplayingInProgress.get()) { runShowCallback(2, "Video displaying is in progress"); return; }
        if (mVideoRequestInProgress.get()) { runShowCallback(2, "Video request is in progress"); return; }

        if (mDisplayer == null) { runShowCallback(2, "mDisplayer is null"); return; }
        if (mDisplayer.isExpired()) { runShowCallback(2, "mDisplayer is out of time"); return; }

        // Set before ShowVideo so that a second showVideo, or a cacheVideo, arriving before
        // onStarted is refused.
        mVideoDisplayingInProgress.set(true);

        Activity activity = XGenEngineStarter.getActivity();

        mGiAds.ShowVideo(placement, activity, mDisplayer, new RewardedCallback() {
            @Override
            public void onStarted()
            {
                // Setting the flag again on start has no effect on the outcome, because it was
                // already true.
                mVideoDisplayingInProgress.set(true);
                runStartCallback();
            }

            @Override
            public void onFailed(String s)
            {
                // Each outcome callback drops the used ad, reports 2, 1 or 0 for failed, skipped
                // or completed, and only then clears the display flag, so a cacheVideo made
                // synchronously from inside the native callback is refused.
                mDisplayer = null;
                runShowCallback(2, s);
                mVideoDisplayingInProgress.set(false);
            }

            @Override
            public void onSkipped()
            {
                mDisplayer = null;
                runShowCallback(1, "");
                mVideoDisplayingInProgress.set(false);
            }

            @Override
            public void onCompleted()
            {
                mDisplayer = null;
                runShowCallback(0, "");
                mVideoDisplayingInProgress.set(false);
            }
        }, new LinkedList<String>());
    }

    /**
     * Mirrors showVideo for interstitials, and additionally refuses native interstitials, which
     * this path cannot display.
     */
    public static void showInterstitial(final String placement)
    {
        if (!checkGiServicesInit()) { runInterstitialShowCallback(2, "mGiAds is null"); return; }

        if (mInterstitialDisplayingInProgress.get()) { runInterstitialShowCallback(2, "Interstitial displaying is in progress"); return; }
        if (mInterstitialRequestInProgress.get()) { runInterstitialShowCallback(2, "Interstitial request is in progress"); return; }

        if (mInterstitialDisplayer == null) { runInterstitialShowCallback(2, "mDisplayer is null"); return; }
        if (mInterstitialDisplayer.isExpired()) { runInterstitialShowCallback(2, "mDisplayer is out of time"); return; }
        if (mInterstitialDisplayer.isNative()) { runInterstitialShowCallback(2, "provided native interstitial"); return; }

        mInterstitialDisplayingInProgress.set(true);

        InterstitialListener cb = new InterstitialListener() {
            @Override
            public void onAdLoaded()
            {
                // onAdLoaded is treated as the start of display and triggers the native start
                // callback.
                mInterstitialDisplayingInProgress.set(true);
                runInterstitialStartCallback();
            }

            @Override
            public void onAdFailed(String s)
            {
                // Both failure and close drop the displayer, report 2 or 0 respectively, and clear
                // the display flag last.
                mInterstitialDisplayer = null;
                runInterstitialShowCallback(2, s);
                mInterstitialDisplayingInProgress.set(false);
            }

            @Override
            public void onAdClosed()
            {
                mInterstitialDisplayer = null;
                runInterstitialShowCallback(0, "");
                mInterstitialDisplayingInProgress.set(false);
            }
        };

        Activity activity = XGenEngineStarter.getActivity();
        mGiAds.ShowInterstitial(placement, activity, mInterstitialDisplayer, cb);
    }

    /**
     * Prepared means a displayer is held and the displayer's isExpired returns false.
     */
    public static boolean isRewardedVideoPrepared() { return (mDisplayer!=null && !mDisplayer.isExpired()); }

    /**
     * Uses the same held-and-not-expired test as isRewardedVideoPrepared, applied to the
     * interstitial displayer.
     */
    public static boolean isInterstitialPrepared(String placement) { return (mInterstitialDisplayer != null && !mInterstitialDisplayer.isExpired()); }

    /**
     * Silently does nothing if lazy init cannot complete.
     */
    public static void setForcedWinnerMediator(String name)
    {
        if (!checkGiServicesInit()) { return; }
        mGiAds.SetWinner(name);
    }

    /**
     * Passes the current rewarded displayer, which is null when no video has been loaded or the
     * last one has already been shown.
     */
    public static void shownSlot(String prefix)
    {
        if (!checkGiServicesInit()) { return; }
        mGiAds.ShownSlot(prefix, mDisplayer, false);
    }

    private final static String TAG = "XGEN";

    public static void logVideoAdvertOpenWindow() {
    }

    public static void logVideoAdvertStart() {
    }

    public static void logVideoAdvertFinish()
    {
    }

    public static void logVideoAdvertCancel()
    {
    }

    /**
     * Like most log methods below, it checks only for null, then calls checkGiServicesInit without
     * using its result, so the stats call runs even when lazy init has not completed.
     */
    public static void logLevelUp(int newLevel)
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logLevelUp(newLevel);
    }

    public static void logPurchase(String id, double price, String currency) {
    }

    public static void logBonusReceived(int bonusType, String bonusId, String source)
    {
    }

    public static void logFirstLoadingStarted()
    {
    }

    public static void logFirstLoadingFinished()
    {
    }

    /**
     * Beyond the null check, this only triggers lazy init; no event is sent.
     */
    public static void logIntro(boolean started, boolean finished)
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    public static void logInstall()
    {
    }

    public static void logFirstBuy()
    {
    }

    public static void logProfileCreated()
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    public static void logConnectedFB()
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    public static void logGameStarted()
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    public static void logAppLaunch()
    {
    }

    public static void logSmallBankWindowWithAmount(double balance, boolean wasIapOpen)
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    public static void logBankWindow(boolean isFirstAppear, boolean wasPurchase)
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    /**
     * Maps the flags to strings, with wifi taking precedence over cellular; for example
     * isOnDemand=true, isUpdate=false, isOnWifi=false, isOn3G=true gives "ondemand",
     * "first_download", "cellular".
     */
    public static void logAssetDownloadStart(boolean isOnDemand, long sizeInKB, long totalDownloadedInKB, boolean isUpdate, boolean isOnWifi, boolean isOn3G)
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        String type = "hidden";
        if (isOnDemand)
            type = "ondemand";

        String download = "first_download";
        if (isUpdate)
            download = "update_download";

        String connection = "other";
        if (isOnWifi)
            connection = "wifi";
        else if (isOn3G)
            connection = "cellular";

        // The (int) casts keep only the low 32 bits, so a size above 2147483647 KB turns negative.
        mGiServices.getStatsManager().logAssetDownloadStart(type, (int)sizeInKB, (int)totalDownloadedInKB, download, connection);
    }

    /**
     * Same flag mapping and narrowing as logAssetDownloadStart, sent as a finish event.
     */
    public static void logAssetDownloadFinish(boolean isOnDemand, long sizeInKB, long totalDownloadedInKB, boolean isUpdate, boolean isOnWifi, boolean isOn3G)
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        String type = "hidden";
        if (isOnDemand)
            type = "ondemand";

        String download = "first_download";
        if (isUpdate)
            download = "update_download";

        String connection = "other";
        if (isOnWifi)
            connection = "wifi";
        else if (isOn3G)
            connection = "cellular";

        mGiServices.getStatsManager().logAssetDownloadFinish(type, (int) sizeInKB, (int) totalDownloadedInKB, download, connection);
    }

    public static void logNoResource(String resType, long negativeAmount, boolean wasShownShop)
    {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    public static void logSdkInit(String sdkName, String version, String initState) {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    public static void logStartGameLoading() {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logStartGameLoading();
    }
    /**
     * The stats string becomes the event name and is sent as a client event; a null string sends
     * nothing.
     */
    public static void logStepGameLoading(String stats) {
        if (mGiServices == null)
            return;

        checkGiServicesInit();

        if (stats == null) {
            return;
        }
        AdsEvent event = new AdsEvent(stats);
        mGiServices.sendClientEvent(event);
    }
    public static void logFinishGameLoading() {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logFinishGameLoading();
    }

    public static void logGameLoadedAndFree() {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
    }

    /**
     * Relies on mGiGameplay, which is assigned only during a successful lazy init.
     */
    public static void providePayment(String productId, String priceCode, String localPriceString, String receipt) {
        if (!checkGiServicesInit()) { return; }
        mGiGameplay.GetPaymentManager().providePayment(productId, priceCode, localPriceString, receipt);
    }

    /**
     * Delegates entirely to cacheInterstitial.
     */
    public static void requestInterstitial(String placement) {
        cacheInterstitial(placement);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //                          GI Services
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void onResume(Activity activity){
        // Lifecycle calls are forwarded only after full init, so lifecycle events that arrive
        // before the user parameters are known are not forwarded.
        if (checkGiServicesInit())
            mGiServices.onResume(activity);
    }

    public static void onPause(Activity activity){
        if (checkGiServicesInit())
            mGiServices.onPause(activity);
    }

    /**
     * Returns null when there are no services, no manager, no config or an empty config object;
     * otherwise it returns the config as compact JSON text.
     */
    public static String getABTestConfigJsonString() {
        if (mGiServices == null)
            return null;

        checkGiServicesInit();
        if (mGiServices.getAbTestManager() == null)
            return null;

        // Locks on the manager object while reading the config, and assumes getAbTestManager
        // returns the same instance on each call.
        synchronized (mGiServices.getAbTestManager())
        {
            JSONObject config = mGiServices.getAbTestManager().getConfig();
            if (config == null) {
                return null;
            }

            if (config.length() == 0) {
                return null;
            }

            return config.toString();
        }
    }

    /**
     * Returns 0 when the services were never created, as well as while no settings result has
     * arrived.
     */
    public static int getABTestConfigLoadingState() {
        if (mGiServices == null)
            return 0;

        checkGiServicesInit();
        return mGiAdsSettingsLoadingState.get();
    }

    /**
     * Reports the manager's current flag, which checkGiServicesInit sets from withABTestsSupport
     * before init.
     */
    public static boolean isABTestsEnabled() {
        if (mGiServices == null)
            return false;

        checkGiServicesInit();
        if (mGiServices.getAbTestManager() == null)
            return false;

        synchronized (mGiServices.getAbTestManager())
        {
            return mGiServices.getAbTestManager().isEnabled();
        }
    }

    /**
     * Runs on the UI thread, so the null check happens when the task runs rather than when it is
     * posted.
     */
    public static void eventSplashShown(){
        XGenEngineStarter.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGiServices != null) {
                    checkGiServicesInit();
                    // Logs the splash only if the stats manager still has it pending.
                    if (mGiServices.getStatsManager().isSplashPending())
                        mGiServices.getStatsManager().logSplashShown();
                }
            }
        });
    }

    /**
     * Returns false until a GSConsent service has been announced through onServiceInitialized.
     */
    public static boolean consentIsBannerShown() {
        checkGiServicesInit();
        if (mConsent != null)
            return mConsent.IsBannerShown();

        return false;
    }

    public static void consentShowPreferenceCenter() {
        checkGiServicesInit();
        if (mConsent != null) {
            Log.d(TAG, "show preference center");
            mConsent.ShowPreferenceCenter();
        }
    }

    /**
     * Saved under fixed keys that tryToLoadExtraParamsFromPreferences reads back on the next
     * initGIAds.
     */
    private static void saveExtraParamsToPreferences(String id, String country, int daysSinceInstall, boolean userIap, boolean organic){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGenEngineStarter.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("giads_saved_userid", id);
        editor.putString("giads_saved_country", country);
        editor.putInt("giads_saved_days", daysSinceInstall);
        editor.putBoolean("giads_saved_iap", userIap);
        editor.putBoolean("giads_saved_organic", organic);
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        editor.apply();
    }

    /**
     * Missing keys fall back to "", 0 and false; the values are used only when a non-empty user id
     * was saved.
     */
    private static void tryToLoadExtraParamsFromPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGenEngineStarter.getActivity());
        String id = prefs.getString("giads_saved_userid", "");
        String country = prefs.getString("giads_saved_country", "");
        int days = prefs.getInt("giads_saved_days", 0);
        boolean iap = prefs.getBoolean("giads_saved_iap", false);
        boolean org = prefs.getBoolean("giads_saved_organic", false);
        if (id != null && id.length() > 0) {
            provideExtraParams(id, country, days, iap, org);
        }
    }

    /**
     * Gates checkGiServicesInit unless ignoreExtraParams is passed, and decides whether GSTraf is
     * started there.
     */
    private static boolean mExtraParamsIsSet = false;

    /**
     * Sets the user profile on the services, remembers the id for attribution and GSTraf, persists
     * all values, and then opens the init gate.
     */
    public static void provideExtraParams(String id, String country, int daysSinceInstall, boolean userIap, boolean organic){
        if (mGiServices == null) {
            return;
        }
        // A null or empty id is ignored, so the gate stays closed and nothing is saved.
        if (id == null || id.length() <= 0)
            return;

        mGiServices.setUserId(id)
                .setUserCountry(country)
                .setUserIap(userIap)
                .setDaysSinceInstall(daysSinceInstall)
                .setOrganic(organic);

        mUserId = id;

        saveExtraParamsToPreferences(id, country, daysSinceInstall, userIap, organic);

        // Set last, after the profile and preferences are written, so that a following
        // checkGiServicesInit sees complete parameters.
        mExtraParamsIsSet = true;
    }

    /**
     * Reads the settings config directly without triggering lazy init.
     */
    public static boolean staticGetFacebookPurchaseLogsEnabled()
    {
        if (mGiServices == null)
            return false;

        SettingsStore settings = mGiServices.getSettingsConfig();
        if (settings == null)
            return false;

        // Any non-zero value enables the feature; a missing key reads as 0 and gives false.
        return (settings.getInt("facebook_purchase_logs_enabled", 0) != 0);
    }

    /**
     * Tutorial and native-pay log methods share the null check, lazy-init attempt and direct
     * forward to the stats manager.
     */
    public static void logTutorialStart(){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logTutorialStart();
    }

    public static void logTutorialStep(String name){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logTutorialStep(name);
    }

    public static void logTutorialFinish(){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logTutorialFinish();
    }

    public static void logNativePayInit(String moduleName, String productId){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayInit(moduleName, productId);
    }

    public static void logNativePayPurchaseNotReady(String moduleName, String productId){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayPurchaseNotReady(moduleName, productId);
    }

    public static void logNativePayPurchaseUnavailable(String productId){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayPurchaseUnavailable(productId);
    }

    public static void logNativePayPurchaseStarted(String productId){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayPurchaseStarted(productId);
    }

    public static void logNativePayPurchaseFailed(String productId, PurchaseError error){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayPurchaseFailed(productId, error, "");
    }

    public static void logNativePayPurchaseSucceeded(String productId){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayPurchaseSucceeded(productId);
    }

    public static void logNativePayValidationStarted(String productId){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayValidationStarted(productId);
    }

    public static void logNativePayValidationFailed(String productId, String errorMessage){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayValidationFailed(productId, errorMessage);
    }

    public static void logNativePayValidationSucceeded(String productId){
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        mGiServices.getStatsManager().logNativePayValidationSucceeded(productId);
    }

    /**
     * A NullPointerException thrown by the stats call is caught and dropped, so it does not reach
     * the caller.
     */
    public static void logPurchaseWithTransaction(final String appGroupId, final String orderId, final String amount, final String currency, final String productSku, final int quantity, final boolean isSandbox, final boolean firstTransaction) {
        if (mGiServices == null)
            return;

        checkGiServicesInit();
        try {
            mGiServices.getStatsManager().logPurchaseWithTransaction(appGroupId, orderId, amount, currency, productSku, quantity, isSandbox, productSku, firstTransaction);
        } catch (NullPointerException ignored){
        }
    }

    /**
     * Builds one event named serverName, with string attributes from paramsJson and double metrics
     * from valuesJson; for example params {"a":"x","b":null} add only attribute a.
     */
    public static void logEvent(int type, String serverName, String paramsJson, String valuesJson){
        if (mGiServices == null)
            return;

        checkGiServicesInit();

        AdsEvent event = new AdsEvent(serverName);
        try {
            JSONObject json = new JSONObject(paramsJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys with JSON null values are skipped rather than added as text.
                if (!json.isNull(key)) {
                    event.addAttribute(key, json.getString(key));
                }
            }
        } catch (JSONException e) {
            // A malformed paramsJson stops the copying of attributes at the failure; attributes
            // already added stay, and the event is still sent.
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(valuesJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!json.isNull(key)) {
                    event.addDoubleMetric(key, json.getDouble(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only type 1 goes out as a client event; every other value is sent as a game event.
        if (type == EVENT_TYPE_CUSTOM){
            mGiServices.sendClientEvent(event);
        } else {
            mGiServices.sendGameEvent(event);
        }
    }
}
