/*
 * Collects process-wide ad and payment configuration as public static fields: failure-reason
 * texts, banner size names, endpoint addresses built from one base, timeouts, cache lifetimes, bid
 * values and feature switches. The strings declared final are fixed. Every other field can be
 * reassigned at runtime, and any reader then sees the new value.
 */
package com.elravo.giservices.settings;

import com.elravo.giads.utils.AdsOrientation;

public class AdsSettings
{
	/**
	 * These reason texts and the banner names below are final constants, unlike the tunable
	 * settings further down.
	 */
	public static final String FAIL_REASON_DISPLAYER_NOT_PREPARED = "Video is not prepared for displayer";
	public static final String FAIL_REASON_NOT_PREPARED = "Has bid but video not prepared";
	public static final String FAIL_REASON_DOWNLOAD_VIDEO = "Failed to download video";
	public static final String FAIL_REASON_TIMER_NOT_READY = "Timeout not passed";
	public static final String FAIL_REASON_DOWNLOAD_FINAL = "Failed to download final";
	public static final String FAIL_REASON_BATCH_FAILED = "Failed batch";
	public static final String FAIL_REASON_NON_200 = "Batch non-200";
	
	/**
	 * Each banner size value is identical to its own field name.
	 */
	public static final String BANNER_SMART_BIG = "BANNER_SMART_BIG";
	public static final String BANNER_SMART_SMALL = "BANNER_SMART_SMALL";
	public static final String BANNER_BIG = "BANNER_BIG";
	public static final String BANNER_SMALL = "BANNER_SMALL";
	public static final String BANNER_RECTANGLE = "BANNER_RECTANGLE";
	
	public static boolean SHOW_DEBUG_POPUP = false;
	public static boolean USE_SERVER_CALLBACK = false;
	public static AdsOrientation ALLOWED_ORIENTATION = AdsOrientation.All;
	
	/**
	 * Every address field below is concatenated from BASE_URL once, during static initialization.
	 * Assigning a new BASE_URL later does not change them, so each one would have to be reassigned
	 * as well.
	 */
	public static String BASE_URL = "https://ads-api.example/v5/";
	
	/**
	 * The provider bid addresses end in '&', so further query parameters can be appended directly.
	 */
	public static String FYBER_BID_URL = BASE_URL + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
	public static int PREPARE_MAX_WAIT = 5000;
	public static int PREPARE_ONE_WAIT = 100;
	public static int RETRY_TIMEOUT = 10000;
	public static int REWARDED_VIDEO_REQUEST_CODE = 4957;
	public static int WEBVIEW_REQUEST_CODE = 4958;
	
	public static int GI_REQUEST_CODE = 43395;
	public static String GI_BIDDER_TYPE = "GI";
	public static int GI_REQUEST_CODE_PREROLL = 43396;
	public static int PREPARE_MAX_WAIT_GI = 7500;

	public static boolean CACHE_ZIPS = true;
	public static boolean USE_WINS = true;
	
	public static String GI_BID_URL = BASE_URL + "internal?key=YOUR_API_KEY&promo=1&store=gp&";
	public static String GI_VIDEO_URL = BASE_URL + "get_video?key=YOUR_API_KEY&p=gp&";
	
	public static int MAX_REQUESTS = 50;
	public static int REQUESTS_TIMEOUT = 50;
	public static int BIDDER_TIMEOUT = 2000;
	
	public static String BIDDER_URL = "https://an.facebook.com/placementbid.ortb";
	public static String BIDDER_REQ_ID = "GI";
	public static String BIDDER_SLOT_ID = "GISA";
	
	/**
	 * Test mode is an int flag, and 0 means off. The empty device ids are the defaults.
	 */
	public static int IS_TEST = 0;
	public static String TEST_DEVICE_ID = "";
	public static String TEST_DEVICE_ID_ADMOB = "";
	
	public static String ADCOLONY_BID_URL = BASE_URL + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
	public static int PREPARE_MAX_WAIT_ADCOLONY = 7500;
	
	public static String APPLOVIN_BID_URL = BASE_URL + "external?provider=applovin&store=gp&key=YOUR_API_KEY&";
	public static int PREPARE_MAX_WAIT_APPLOVIN = 7500;
	
	public static String VUNGLE_BID_URL = BASE_URL + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
	public static int PREPARE_MAX_WAIT_VUNGLE = 7500;
	
	public static String HYPRMX_BID_URL = BASE_URL + "external?provider=hyprmx&store=gp&key=YOUR_API_KEY&";
	public static int PREPARE_MAX_WAIT_HYPRMX = 7500;
	
	public static String ADMOB_BID_URL = BASE_URL + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
	public static int PREPARE_MAX_WAIT_ADMOB = 7500;
	
	public static String UNITY_BID_URL = BASE_URL + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
	public static int PREPARE_MAX_WAIT_UNITY = 7500;
	
	public static String MOPUB_BID_URL = BASE_URL + "external?provider=mopub&store=gp&key=YOUR_API_KEY&";
	public static int PREPARE_MAX_WAIT_MOPUB = 7500;
	
	public static String SHARED_FILE = "giadssave";
	public static String GI_SETTINGS_URL = BASE_URL + "config?key=YOUR_API_KEY&";
	public static String CONVERSION_URL = BASE_URL + "conversion?key=YOUR_API_KEY&";
	public static String ADVID_URL = BASE_URL + "advid?key=YOUR_API_KEY&";
	public static String BONUS_URL = BASE_URL + "bonus?key=YOUR_API_KEY&";
	public static String CONFIRM_URL = BASE_URL + "impression?key=YOUR_API_KEY&";

	public static int CONFIRM_TIMEOUT = 10;
	public static int CONFIRM_INC = 2;
	public static int CONFIRM_MAX_QUEUE = 3;
	
	/**
	 * Unlike the other addresses, this one has no query string and no trailing separator.
	 */
	public static String VALIDATE_URL = BASE_URL + "purchase";
	
	public static long MAX_FAILED_TIME = 60; //60 seconds for failed request
	public static long MAX_CACHE_TIME = 15 * 60; //15 minutes
	/**
	 * 10 * 60 = 600, which is ten minutes in the same seconds unit as the neighbouring cache
	 * times.
	 */
	public static long MAX_FB_CACHE_TIME = 10 * 60;
	public static boolean CACHE_ENABLED = true;
	
	public static long MAX_INTER_FAILED_TIME = 60; //60 seconds for failed request
	public static long MAX_INTER_CACHE_TIME = 15 * 60; //15 minutes
	public static boolean CACHE_INTER_ENABLED = true;
	
	/**
	 * 3 * 24 * 60 * 60 = 259200 seconds.
	 */
	public static long MAX_GI_CACHE_TIME = 3 * 24 * 60 * 60; //3 days for our own video cache

	public static int FIRST_AUCTION_TIMEOUT = 15;
	
	public static long NEW_SESSION_TIME = 5 * 60; //5 minutes before new session started
	
	/**
	 * The per-network bid values rise from 199 to 999 to 1999 for both native and interstitial
	 * ads, and the interstitial list adds 2999.
	 */
	public static int BID_NATIVE_FB = 199;
	public static int BID_NATIVE_ADMOB = 999;
	public static int BID_NATIVE_MOPUB = 1999;
	
	public static int BID_INTERSTITIAL_FB = 199;
	public static int BID_INTERSTITIAL_ADMOB = 999;
	public static int BID_INTERSTITIAL_MOPUB = 1999;
	public static int BID_INTERSTITIAL_APPLOVIN = 2999;
	
	public static int GI_TOTAL_MAX_SHOW = 3;
	
	public static boolean PREROLL_ENABLED = true;

	public static String GI_TIMER_PLACEMENT = "GI_TIMER";
	public static boolean GI_TIMER_USED = true;
	
	/**
	 * An empty string is the default value.
	 */
	public static String DISABLE_FAILED_INTEGRATION = "";
	public static boolean LOAD_COUNTRY = false;
	
	public static int ONE_ITEM_AUCTION = 1;
	
	public static int PAY_RETRY = 30;
	public static int PAY_INCREASE = 2;
	public static int PAY_MAX_RETRY = 360;
	public static int PAY_QUEUE_BLOCKED = 0;
	public static int GIPAY_PAY_RETRY = 1;
	
	public static String ADS_DEFAULT_INTERSTITIAL = "def";
	public static boolean ADS_NETWORK_WAIT = false;

	public static String BANNER_PROVIDER = "ADMOB-B";
	public static int BIG_SCREEN_DP = 960;
	/**
	 * By default, landscape banners use the plain small and big sizes and portrait banners use the
	 * smart variants. Each default is copied from the constants above when the class initializes.
	 */
	public static String BANNER_SIZE_LANDSCAPE_SMALL = BANNER_SMALL;
	public static String BANNER_SIZE_LANDSCAPE_BIG = BANNER_BIG;
	
	public static String BANNER_SIZE_PORTRAIT_SMALL = BANNER_SMART_SMALL;
	public static String BANNER_SIZE_PORTRAIT_BIG = BANNER_SMART_BIG;
}
