/*
 * Holds process-wide ad, billing and analytics settings as public static fields with built-in
 * defaults. Many endpoint URLs are built once at class initialization by appending a path and
 * query to apiBaseUrl. loadOverrides copies values from a server-supplied JSON object onto these
 * fields and pushes a few into other classes or into the logging switch. rebuildUrls recomputes
 * the derived URLs after apiBaseUrl changes. Both methods write the same shared fields, so for a
 * given URL field whichever ran last decides its value.
 */
package com.jalnolix.gsservices.settings;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.utils.Defaults;
import com.jalnolix.gsservices.utils.Logger2;
import com.jalnolix.gsservices.utils.Orientation;

import org.json.JSONObject;

public class AdsSettings {
    public static String baseUrlV7 = "https://api.adsdk.example/v7/";
    public static String baseUrlV7Aws = "https://gateway-v7.adsdk.example/v7/";
    public static String baseUrlV8 = "https://api.adsdk.example/v8/";
    public static String baseUrlV8Aws = "https://gateway-v8.adsdk.example/v8/";

    /**
     * Declared above every derived URL so that their static initializers, which run in declaration
     * order, see the V8 base; assigning a new base later changes no URL until rebuildUrls runs.
     */
    public static String apiBaseUrl = baseUrlV8;
    public static String apiBaseUrlAws = baseUrlV8Aws;

    //default values
    public static boolean testModeEnabled = false;
    /**
     * Set from USE_SERVER_CALLBACK, where only the integer 1 enables it.
     */
    public static boolean useServerCallback = false;
    public static Orientation allowedOrientation = Orientation.All;


    /**
     * Provider URLs like this one end with '&' so further query parameters can be appended; each
     * can be replaced whole by its own JSON key or rebuilt from apiBaseUrl by rebuildUrls.
     */
    public static String fyberBidUrl = apiBaseUrl + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
    /**
     * Set from PREPARE_MAX_WAIT and PREPARE_ONE_WAIT; the JSON numbers are stored as given, with
     * no scaling.
     */
    public static int prepareMaxWait = 5000;
    public static int prepareOneWait = 100;
    public static int retryTimeout = 10000;
    /**
     * Of the request codes, only rewardedVideoRequestCode and gsRequestCode have JSON keys;
     * secondaryRequestCode and gsRequestCodeAlt always keep these built-in values.
     */
    public static int rewardedVideoRequestCode = 4957;
    public static int secondaryRequestCode = 4958;
    public static int gsRequestCode = 43395;
    public static String interstitialPlacementCode = "GI";
    public static int gsRequestCodeAlt = 43396;
    public static int defaultPrepareWait = 7500;
    public static boolean cacheZips = true;
    public static boolean useWins = true;

    public static String gsBidUrl = apiBaseUrl + "internal?key=YOUR_API_KEY&promo=1&store=gp&";
    public static String gsVideoUrl = apiBaseUrl + "get_video?key=YOUR_API_KEY&p=gp&";
    //common
    public static int maxRequests = 50;
    public static int requestsTimeout = 50;
    //native bidder
    public static int bidderTimeout = 2000;
    /**
     * Not derived from apiBaseUrl and not touched by rebuildUrls, so only BIDDER_URL can change
     * it.
     */
    public static String bidderUrl = "https://an.facebook.com/placementbid.ortb";
    public static String bidderRequestId = "GI";
    public static String bidderSlotId = "GISA";
    //test flag
    public static int isTest = 0;
    public static String testDeviceId = "";
    public static String fallbackDeviceId = "";
    public static boolean testAdmobBanner = false;
    //events
    public static int eventsDebugMode = 0;
    public static int eventsOrientationMode = 1;
    public static int eventsAndroidTvMode = 1;
    //providers URL
    public static String adcolonyBidUrl = apiBaseUrl + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
    public static int prepareMaxWaitAdColony = 7500;
    public static String vungleUrl = apiBaseUrl + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
    public static int prepareMaxWaitVungle = 7500;
    public static String admobUrl = apiBaseUrl + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
    public static int prepareMaxWaitAdmob = 7500;
    public static String unityUrl = apiBaseUrl + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
    public static int prepareMaxWaitUnity = 7500;
    //saved config file
    public static String sharedFileName = "gsadssave";
    //urls
    public static String configUrl = apiBaseUrl + "config?key=YOUR_API_KEY&";
    public static String conversionUrl = apiBaseUrl + "conversion?key=YOUR_API_KEY&";
    public static String advidUrl = apiBaseUrl + "advid?key=YOUR_API_KEY&";
    public static String bonusUrl = apiBaseUrl + "bonus?key=YOUR_API_KEY&";
    public static String confirmUrl = apiBaseUrl + "impression?key=YOUR_API_KEY&";
    //confirmation queue
    public static int confirmTimeout = 10;
    public static int confirmInc = 2;
    public static int confirmMaxQueue = 3;

    /**
     * The path is kept in its own field so rebuildUrls can join it to a new base; unlike the query
     * URLs, these joined URLs end without '&' and have no JSON override.
     */
    public static String purchasePath = "purchase";
    public static String purchaseUrl = apiBaseUrl + purchasePath;

    public static String getTreatPath = "get_treat";
    public static String getTreatUrl = apiBaseUrl + getTreatPath;

    public static String consentPath = "consent";
    public static String consentUrl = apiBaseUrl + consentPath;
    //caching
    public static long maxFailedTime = 60;
    public static long maxCacheTime = 900;
    /**
     * 10 * 60 evaluates to 600; MAX_FAILED_TIME, MAX_CACHE_TIME and MAX_FB_CACHE_TIME replace
     * these values through getLong.
     */
    public static long maxFbCacheTime = 10 * 60;
    public static boolean cacheEnabled = true;
    public static long gsCacheMinTime = 60;
    ;
    /**
     * Copies maxCacheTime's value (900) once at class initialization; a later MAX_CACHE_TIME
     * override leaves it at 900, and it has no key of its own.
     */
    public static long cacheRetryInterval = maxCacheTime;
    public static boolean autoRetryEnabled = true;
    /**
     * 3 * 24 * 3600 evaluates to 259200, computed in int before widening, and MAX_GS_CACHE_TIME
     * replaces it.
     */
    public static long maxGsCacheTime = 3 * 24 * 3600;
    //standard event auction timeout and counters
    public static int firstAuctionTimeout = 15;
    /**
     * Declared long but loaded with getInt, so an override must fit in an int.
     */
    public static long newSessionTime = 300;
    //native bidding
    public static int bidNativeFb = 199;
    public static int bidNativeAdmob = 999;
    public static int bidInterstitialFb = 199;
    public static int bidInterstitialAdmob = 999;
    //gs video
    public static int gsTotalMaxShow = 3;
    public static boolean prerollEnabled = true;
    ;
    /**
     * The prefs key has no override, but gsTimerUsed follows GS_TIMER_USED.
     */
    public static String gsTimerPrefsKey = "GI_TIMER";
    public static boolean gsTimerUsed = true;
    //disabled integrations
    public static String disableFailedIntegration = "";
    public static int oneItemAuction = 1;
    public static int payRetry = 30;
    public static int payIncrease = 2;
    /**
     * 30 * 12 * 1 evaluates to 360; all five pay fields have matching PAY_* or GSPAY_* keys.
     */
    public static int payMaxRetry = 30 * 12 * 1;
    public static int payQueueBlocked = 0;
    public static int gspayPayRetry = 1;
    //default placement id
    public static String defaultPlacement = "def";

    /**
     * ADS_NETWORK_WAIT sets this only when it equals 1; any other integer turns it off.
     */
    public static boolean adsNetworkWait = false;

    public static String bannerProvider = "ADMOB-B";
    /**
     * The banner provider, screen-size threshold and four size names are each replaced by their
     * BANNER_* or BIG_SCREEN_DP key.
     */
    public static int bigScreenDp = 960;
    public static String bannerSizeLandscapeSmall = "BANNER_SMALL";
    public static String bannerSizeLandscapeBig = "BANNER_BIG";
    public static String bannerSizePortraitSmall = "BANNER_SMART_SMALL";
    public static String bannerSizePortraitBig = "BANNER_SMART_BIG";

    /**
     * Neither tag has a JSON key.
     */
    public static String bannerTag = "";
    public static String bannerTagAlt = "";

    //aws
    public static int awsSenderPinpoint = 1;
    public static int awsSenderKinesis = 0;
    public static String awsKinesisDataStream = "data-stream-pinpoint-test";
    public static int awsServerTimeUtcZone = 0;

    //overrides from json
    public static void loadOverrides(JSONObject obj) {
        // A null object is ignored, and any key that is absent keeps the field's current value, so
        // repeated calls layer changes on top of earlier calls or rebuildUrls.
        if (obj != null) {
            // All keys share one try block: if a read throws, for example getInt on a non-numeric
            // string, keys handled before it stay applied, every later key is skipped, and the
            // only trace is the log line in the catch.
            try {
                if (obj.has("FYBER_BID_URL")) {
                    fyberBidUrl = obj.getString("FYBER_BID_URL");
                }
                if (obj.has("PREPARE_MAX_WAIT")) {
                    prepareMaxWait = obj.getInt("PREPARE_MAX_WAIT");
                }
                if (obj.has("PREPARE_ONE_WAIT")) {
                    prepareOneWait = obj.getInt("PREPARE_ONE_WAIT");
                }
                if (obj.has("RETRY_TIMEOUT")) {
                    retryTimeout = obj.getInt("RETRY_TIMEOUT");
                }
                if (obj.has("REWARDED_VIDEO_REQUEST_CODE")) {
                    rewardedVideoRequestCode = obj.getInt("REWARDED_VIDEO_REQUEST_CODE");
                }
                if (obj.has("GS_REQUEST_CODE")) {
                    gsRequestCode = obj.getInt("GS_REQUEST_CODE");
                }
                if (obj.has("CACHE_ZIPS")) {
                    // Read through getBoolean, unlike the flags further down that compare an
                    // integer with 1 or with 0.
                    cacheZips = obj.getBoolean("CACHE_ZIPS");
                }
                if (obj.has("GS_BID_URL")) {
                    gsBidUrl = obj.getString("GS_BID_URL");
                }
                if (obj.has("GS_VIDEO_URL")) {
                    gsVideoUrl = obj.getString("GS_VIDEO_URL");
                }
                if (obj.has("MAX_REQUESTS")) {
                    maxRequests = obj.getInt("MAX_REQUESTS");
                }
                if (obj.has("REQUESTS_TIMEOUT")) {
                    requestsTimeout = obj.getInt("REQUESTS_TIMEOUT");
                }
                if (obj.has("BIDDER_TIMEOUT")) {
                    bidderTimeout = obj.getInt("BIDDER_TIMEOUT");
                }
                if (obj.has("BIDDER_URL")) {
                    bidderUrl = obj.getString("BIDDER_URL");
                }
                if (obj.has("BIDDER_REQ_ID")) {
                    bidderRequestId = obj.getString("BIDDER_REQ_ID");
                }
                if (obj.has("BIDDER_SLOT_ID")) {
                    bidderSlotId = obj.getString("BIDDER_SLOT_ID");
                }
                if (obj.has("IS_TEST")) {
                    isTest = obj.getInt("IS_TEST");
                }
                if (obj.has("TEST_DEVICE_ID")) {
                    testDeviceId = obj.getString("TEST_DEVICE_ID");
                }
                if (obj.has("TEST_ADMOB_BANNER")) {
                    testAdmobBanner = obj.getInt("TEST_ADMOB_BANNER") != 0;
                }
                if (obj.has("EVENTS_DEBUG_MODE")) {
                    eventsDebugMode = obj.getInt("EVENTS_DEBUG_MODE");
                }
                if (obj.has("EVENTS_ORIENTATION_MODE")) {
                    eventsOrientationMode = obj.getInt("EVENTS_ORIENTATION_MODE");
                }
                if (obj.has("EVENTS_ANDROID_TV_MODE")) {
                    eventsAndroidTvMode = obj.getInt("EVENTS_ANDROID_TV_MODE");
                }
                if (obj.has("DEBUG_LOGGING")) {
                    // Besides reading a value, this immediately switches logging in GameServices;
                    // any nonzero number enables it.
                    GameServices.setLogging(obj.getInt("DEBUG_LOGGING") != 0);
                }
                if (obj.has("ADCOLONY_BID_URL")) {
                    adcolonyBidUrl = obj.getString("ADCOLONY_BID_URL");
                }
                if (obj.has("PREPARE_MAX_WAIT_ADCOLONY")) {
                    prepareMaxWaitAdColony = obj.getInt("PREPARE_MAX_WAIT_ADCOLONY");
                }
                if (obj.has("PREPARE_MAX_WAIT_GS")) {
                    prepareMaxWaitAdColony = obj.getInt("PREPARE_MAX_WAIT_GS");
                }
                if (obj.has("PREPARE_MAX_WAIT_VUNGLE")) {
                    prepareMaxWaitVungle = obj.getInt("PREPARE_MAX_WAIT_VUNGLE");
                }
                if (obj.has("SHARED_FILE")) {
                    sharedFileName = obj.getString("SHARED_FILE");
                }
                if (obj.has("GS_AUCTION_TIMEOUT")) {
                    // Writes into Defaults rather than a field of this class.
                    Defaults.auctionTimeout = obj.getInt("GS_AUCTION_TIMEOUT");
                }
                if (obj.has("ALLOWED_ORIENTATION")) {
                    // 0 = all, 1 = portrait, 2 = landscape, 3 = rotate; other values leave it unchanged
                    int v = obj.getInt("ALLOWED_ORIENTATION");
                    if (v == 0) {
                        allowedOrientation = Orientation.All;
                    }
                    if (v == 1) {
                        allowedOrientation = Orientation.Portrait;
                    }
                    if (v == 2) {
                        allowedOrientation = Orientation.Landscape;
                    }
                    if (v == 3) {
                        allowedOrientation = Orientation.Rotate;
                    }
                }
                if (obj.has("MAX_FAILED_TIME")) {
                    maxFailedTime = obj.getLong("MAX_FAILED_TIME");
                }
                if (obj.has("MAX_CACHE_TIME")) {
                    maxCacheTime = obj.getLong("MAX_CACHE_TIME");
                }
                if (obj.has("MAX_FB_CACHE_TIME")) {
                    maxFbCacheTime = obj.getLong("MAX_FB_CACHE_TIME");
                }
                if (obj.has("CACHE_ENABLED")) {
                    // Only exactly 1 enables caching, so a value of 2 disables it;
                    // TEST_ADMOB_BANNER instead accepts any nonzero value.
                    cacheEnabled = obj.getInt("CACHE_ENABLED") == 1;
                }
                if (obj.has("MAX_GS_CACHE_TIME")) {
                    maxGsCacheTime = obj.getLong("MAX_GS_CACHE_TIME");
                }
                if (obj.has("FIRST_AUCTION_TIMEOUT")) {
                    firstAuctionTimeout = obj.getInt("FIRST_AUCTION_TIMEOUT");
                }
                if (obj.has("NEW_SESSION_TIME")) {
                    newSessionTime = obj.getInt("NEW_SESSION_TIME");
                }
                if (obj.has("GS_TOTAL_MAX_SHOW")) {
                    gsTotalMaxShow = obj.getInt("GS_TOTAL_MAX_SHOW");
                }
                if (obj.has("DISABLE_FAILED_INTEGRATION")) {
                    disableFailedIntegration = obj.getString("DISABLE_FAILED_INTEGRATION");
                }
                if (obj.has("PREROLL_ENABLED")) {
                    prerollEnabled = obj.getBoolean("PREROLL_ENABLED");
                }
                if (obj.has("GS_TIMER_USED")) {
                    gsTimerUsed = obj.getBoolean("GS_TIMER_USED");
                }
                if (obj.has("USE_SERVER_CALLBACK")) {
                    useServerCallback = obj.getInt("USE_SERVER_CALLBACK") == 1;
                }
                if (obj.has("CONFIRM_URL")) {
                    confirmUrl = obj.getString("CONFIRM_URL");
                }
                if (obj.has("CONFIRM_TIMEOUT")) {
                    confirmTimeout = obj.getInt("CONFIRM_TIMEOUT");
                }
                if (obj.has("CONFIRM_INC")) {
                    confirmInc = obj.getInt("CONFIRM_INC");
                }
                if (obj.has("CONFIRM_MAX_QUEUE")) {
                    confirmMaxQueue = obj.getInt("CONFIRM_MAX_QUEUE");
                }
                if (obj.has("USE_WINS")) {
                    useWins = obj.getInt("USE_WINS") == 1;
                }
                if (obj.has("BID_NATIVE_FB")) {
                    bidNativeFb = obj.getInt("BID_NATIVE_FB");
                }
                if (obj.has("BID_NATIVE_ADMOB")) {
                    bidNativeAdmob = obj.getInt("BID_NATIVE_ADMOB");
                }
                if (obj.has("BID_INTERSTITIAL_FB")) {
                    bidInterstitialFb = obj.getInt("BID_INTERSTITIAL_FB");
                }
                if (obj.has("BID_INTERSTITIAL_ADMOB")) {
                    bidInterstitialAdmob = obj.getInt("BID_INTERSTITIAL_ADMOB");
                }
                if (obj.has("BID_INTERSTITIAL_MOPUB")) {
                    // Stores nothing; when a GameServices instance exists the problem is raised
                    // through alertError, otherwise it is only logged.
                    if(GameServices.getInstance()!=null)
                    GameServices.getInstance().alertError("AdsSettingsLoader: attempt use deprecated Mopub setting, please switch off in settings", "settings_loader_mopub");
                    else Logger2.error("AdsSettings::LoadOverrides: attempt use deprecated Mopub setting, please switch off in settings");
                }
                if (obj.has("LOAD_COUNTRY")) {
                    // Accepted and ignored apart from the warning.
                    Logger2.warn("AdsSettingsLoader: LoadOverrides: LOAD_COUNTRY is passed from the server, but it is deprecated");
                }
                if (obj.has("ONE_ITEM_AUCTION")) {
                    oneItemAuction = obj.getInt("ONE_ITEM_AUCTION");
                }

                if (obj.has("REMOTE_CONFIG_CACHE")) {
                    // Writes into SettingsStore rather than a field of this class.
                    SettingsStore.cacheSeconds = obj.getInt("REMOTE_CONFIG_CACHE");
                }

                if (obj.has("PAY_RETRY")) {
                    payRetry = obj.getInt("PAY_RETRY");
                }
                if (obj.has("PAY_INCREASE")) {
                    payIncrease = obj.getInt("PAY_INCREASE");
                }
                if (obj.has("PAY_MAX_RETRY")) {
                    payMaxRetry = obj.getInt("PAY_MAX_RETRY");
                }
                if (obj.has("PAY_QUEUE_BLOCKED")) {
                    payQueueBlocked = obj.getInt("PAY_QUEUE_BLOCKED");
                }
                if (obj.has("GSPAY_PAY_RETRY")) {
                    gspayPayRetry = obj.getInt("GSPAY_PAY_RETRY");
                }

                if (obj.has("ADS_NETWORK_WAIT")) {
                    adsNetworkWait = (obj.getInt("ADS_NETWORK_WAIT") == 1);
                }

                if (obj.has("BANNER_PROVIDER")) {
                    bannerProvider = obj.getString("BANNER_PROVIDER");
                }
                if (obj.has("BIG_SCREEN_DP")) {
                    bigScreenDp = obj.getInt("BIG_SCREEN_DP");
                }
                if (obj.has("BANNER_SIZE_LANDSCAPE_SMALL")) {
                    bannerSizeLandscapeSmall = obj.getString("BANNER_SIZE_LANDSCAPE_SMALL");
                }
                if (obj.has("BANNER_SIZE_LANDSCAPE_BIG")) {
                    bannerSizeLandscapeBig = obj.getString("BANNER_SIZE_LANDSCAPE_BIG");
                }
                if (obj.has("BANNER_SIZE_PORTRAIT_SMALL")) {
                    bannerSizePortraitSmall = obj.getString("BANNER_SIZE_PORTRAIT_SMALL");
                }
                if (obj.has("BANNER_SIZE_PORTRAIT_BIG")) {
                    bannerSizePortraitBig = obj.getString("BANNER_SIZE_PORTRAIT_BIG");
                }
                if (obj.has("AWS_SENDER_PINPOINT")) {
                    awsSenderPinpoint = obj.getInt("AWS_SENDER_PINPOINT");
                }
                if (obj.has("AWS_SENDER_KINESIS")) {
                    awsSenderKinesis = obj.getInt("AWS_SENDER_KINESIS");
                }
                if (obj.has("AWS_SENDER_KINESIS_DATA_STREAM")) {
                    awsKinesisDataStream = obj.getString("AWS_SENDER_KINESIS_DATA_STREAM");
                }
                if (obj.has("AWS_SERVER_TIME_UTC_ZONE")) {
                    awsServerTimeUtcZone = obj.getInt("AWS_SERVER_TIME_UTC_ZONE");
                }
            } catch (Exception e) {
                // Only the exception message is logged, and fields assigned before the failure
                // keep their new values.
                Logger2.error("AdsSettings::LoadOverrides: exception during parsing: " + e.getMessage());
            }
        }
    }

    /**
     * Recomputes each URL derived from apiBaseUrl; apiBaseUrlAws, bidderUrl and every non-URL
     * field are left alone. Every assignment is unconditional, so calling this after loadOverrides
     * replaces overridden values such as GS_BID_URL or CONFIRM_URL, while calling it first lets
     * later overrides stand.
     */
    public static void rebuildUrls() {
        fyberBidUrl = apiBaseUrl + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
        gsBidUrl = apiBaseUrl + "internal?key=YOUR_API_KEY&store=gp&promo=1&";
        gsVideoUrl = apiBaseUrl + "get_video?key=YOUR_API_KEY&";
        adcolonyBidUrl = apiBaseUrl + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
        vungleUrl = apiBaseUrl + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
        admobUrl = apiBaseUrl + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
        unityUrl = apiBaseUrl + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
        configUrl = apiBaseUrl + "config?key=YOUR_API_KEY&";
        conversionUrl = apiBaseUrl + "conversion?key=YOUR_API_KEY&";
        advidUrl = apiBaseUrl + "advid?key=YOUR_API_KEY&";
        bonusUrl = apiBaseUrl + "bonus?key=YOUR_API_KEY&";
        confirmUrl = apiBaseUrl + "impression?key=YOUR_API_KEY&";
        // Path-based URLs are joined straight onto the base, which therefore must end with '/';
        // the V7 and V8 bases above do.
        purchaseUrl = apiBaseUrl + purchasePath;
        getTreatUrl = apiBaseUrl + getTreatPath;
        consentUrl = apiBaseUrl + consentPath;
    }
}
