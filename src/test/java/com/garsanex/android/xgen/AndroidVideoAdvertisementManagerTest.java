/*
 * Robolectric tests of AndroidVideoAdvertisementManager's static entry points, called as the
 * engine calls them: rewarded video, interstitials, banners, native ads, prerolls, slot timers and
 * incentives. start() publishes a settings JSON on a StandinServer, points GameServices at it and
 * passes the user data. Each test then requests and shows ads, and reads the results from three
 * places: engine callbacks in EngineLog, requests the server received, and GSServices log lines.
 * setUp resets the shell's statics through reflection and turns every network's fill on. await and
 * until idle the main looper while they poll, so callbacks posted there are delivered.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.banners.BannerEventListener;
import com.jalnolix.gsads.banners.BannerHandler;
import com.jalnolix.gsads.banners.BannerMessageListener;
import com.jalnolix.gsads.interstitial.InterstitialCallback;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialProvider;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.mediators.admob.AdmobMediator;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.StandinServer;
import testsupport.EngineLog;

/**
 * Rewarded video and interstitial (jobs 19, 20) as the engine drives them through
 * AndroidVideoAdvertisementManager, over the ad networks' stand-ins and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidVideoAdvertisementManagerTest {
    /**
     * Integration entries, spliced verbatim into the "i" array by start(); each gives an id, an
     * app and a key, and ADMOB also names its interstitial, native and banner units.
     */
    static final String UNITY = "{\"id\":\"UNITY\",\"app\":\"unity-game\",\"key\":\"rewardedVideo\"}";
    static final String VUNGLE = "{\"id\":\"VUNGLE\",\"app\":\"vungle-app\",\"key\":\"vungle-placement\"}";
    static final String ADMOB = "{\"id\":\"ADMOB\",\"app\":\"admob-app\",\"key\":\"admob-rewarded\",\"interstitial\":\"admob-interstitial\","
            + "\"native\":\"admob-native\",\"banner\":\"admob-banner\"}";
    /**
     * Ends with a comma because start() puts the extra settings directly before "i". For example,
     * start(CONFIRM, UNITY) publishes {"v":1,"USE_SERVER_CALLBACK":1,"i":[{...UNITY...}]}. The two
     * tests that wait for confirmed impressions start with it.
     */
    static final String CONFIRM = "\"USE_SERVER_CALLBACK\":1,";
    /**
     * Public, together with engine, because FacebookMediatorTest uses an instance of this class as
     * a helper and reads both fields directly.
     */
    public StandinServer server;
    public EngineLog engine;

    @Before
    public void setUp() throws Exception {
        // the shell keeps its state in statics: each test starts it as a new process would
        for (Field f : AndroidVideoAdvertisementManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.getType() == AtomicBoolean.class) ((AtomicBoolean) f.get(null)).set(false);
            else if (f.getType() == AtomicInteger.class) ((AtomicInteger) f.get(null)).set(0);
            else if (f.getType() == boolean.class) f.setBoolean(null, false);
            else if (!f.getType().isPrimitive() && !Modifier.isFinal(f.getModifiers())) f.set(null, null);
        }
        // The singleton and the server-callback flag are statics too, so ads() and the settings
        // must come from this test's start and not from the one before.
        GameServices.instance = null;
        AdsSettings.useServerCallback = false;
        server = new StandinServer();
        // Vungle's 2.5 beats Unity's 1.5, so a plain auction between the two is won by Vungle.
        server.price("unity", 1.5);
        server.price("vungle", 2.5);
        setFills(true);
        new XGenEngineStarter(Robolectric.buildActivity(Activity.class).setup().get(), "key");
        engine = EngineLog.mark();
    }

    @After
    public void tearDown() {
        server.close();
        setFills(true);
    }

    /**
     * Fill flags live in static fields of the network classes. giveReward and showError are reset
     * here as well, and tearDown calls this method, so a test that changes them cannot affect the
     * next test.
     */
    static void setFills(boolean fill) {
        com.unity3d.ads.UnityAds.fill = fill;
        com.vungle.ads.RewardedAd.fill = fill;
        com.vungle.ads.RewardedAd.giveReward = true;
        com.google.android.gms.ads.interstitial.InterstitialAdPreloader.fill = fill;
        com.google.android.gms.ads.interstitial.InterstitialAd.showError = null;
    }

    /** initGIAds and provideExtraParams as the engine calls them, with settings naming the networks. */
    public void start(String extraSettings, String... integrations) {
        // extraSettings goes in as given, so it must be empty or end with a comma to keep the JSON
        // valid.
        server.settings("main", "{\"v\":1," + extraSettings
                + "\"i\":[" + String.join(",", integrations) + "]}");
        AndroidVideoAdvertisementManager.initGIAds("island2", "aws-app", "aws-key", "", "none", "", "", true, false, false, false);
        GameServices.setServerUrl(server.url("main"));
        // "u1" is the user id: the bid requests carry it as user_id, and the impression ids
        // checked later start with the network name and then "-u1-".
        AndroidVideoAdvertisementManager.provideExtraParams("u1", "DE", 3, false, true);
    }

    /** Waits for the engine call, running the UI thread meanwhile as the looper would. */
    public String await(String call) throws Exception {
        // Polls for up to 60 s, every 20 ms, idling the main looper between checks. It matches by
        // prefix, so a caller can include the first argument, as in "runRequestCallback(0", to
        // require a code of 0. It returns the first match in the log, which is why tests mark a
        // new log before a second request.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            for (String c : engine.calls())
                if (c.startsWith("AndroidVideoAdvertisementManager." + call)) return c;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no " + call + " in " + engine.calls());
    }

    /**
     * Returns the first GSAds among the services, or null if there is none; GameServices.instance
     * must already be set, otherwise getServices is called on null.
     */
    static GSAds ads() {
        for (Object s : GameServices.instance.getServices())
            if (s instanceof GSAds) return (GSAds) s;
        return null;
    }

    /**
     * Returns the first GSServices message that contains part, or null. Messages pile up across
     * the test unless ShadowLog.clear is called, so checks that must see only later lines clear
     * the log first.
     */
    static String logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSServices"))
            if (item.msg.contains(part)) return item.msg;
        return null;
    }

    /** Runs the UI thread until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each idle and fails after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the impression with this id to be confirmed (an earlier test's late retry may come too). */
    String confirmedImpression(String id) throws Exception {
        // Unlike await, this only sleeps and does not idle the looper. It searches the decoded "q"
        // parameter of every "impression" request for an id that starts with the given prefix, and
        // returns the whole decoded value.
        long end = System.currentTimeMillis() + 10000;
        do {
            for (StandinServer.Request r : server.requests("impression"))
                if (r.decoded("q").contains("\"id\":\"" + id)) return r.decoded("q");
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no impression " + id + " confirmed");
    }

    @Test
    public void rewardedVideoAuctionPicksTheBestPriceShowsItAndConfirmsTheImpression() throws Exception {
        start(CONFIRM, UNITY, VUNGLE);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        // substring(33) strips "AndroidVideoAdvertisementManager.", which is 33 characters long,
        // leaving the callback name with its code and message; here the expected result is code 0
        // with an empty message.
        assertEquals("runRequestCallback(0, )", await("runRequestCallback").substring(33));
        List<StandinServer.Request> bids = server.requests("external");
        // One "external" bid request for each network in the settings, so two here.
        assertEquals(2, bids.size());
        assertEquals("u1", bids.get(0).params.get("user_id"));

        AndroidVideoAdvertisementManager.showVideo("shop");
        await("runStartCallback");
        assertEquals("runShowCallback(0, )", await("runShowCallback").substring(33));
        // the higher price (Vungle's) won, and its impression id is the one confirmed
        confirmedImpression("vungle-u1-");
    }

    @Test
    public void skippedVideoIsReportedAsSkippedAndTheNextVideoLoads() throws Exception {
        // With giveReward off, the show ends without a reward, and the show callback gets code 1.
        com.vungle.ads.RewardedAd.giveReward = false;
        start("", VUNGLE);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        await("runRequestCallback(0");
        AndroidVideoAdvertisementManager.showVideo("shop");
        assertEquals("runShowCallback(1, )", await("runShowCallback").substring(33));
        // the stats get the show as not completed and skipped
        assertNotNull(logged("--- OnVideoFinished: island2 / VUNGLE / false / true /"));
        // the session's next auction (no longer its first) waits for the bids as the first did
        GSAds.setRequestCounter(ads(), 1);
        // A new mark, so that await finds this request's callback and not the first one, which is
        // still in the old log.
        engine = EngineLog.mark();
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        assertEquals("runRequestCallback(0, )", await("runRequestCallback").substring(33));
    }

    @Test
    public void admobOnlyRunsTheAdmobRewardedVideo() throws Exception {
        start("\"admob_only\":1,", ADMOB, UNITY, VUNGLE);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        await("runRequestCallback(0");
        // Each integration's class name, without "Mediator" and in upper case, matches its
        // settings id (AdmobMediator becomes "ADMOB"). With admob_only set to 1, only ADMOB of the
        // three networks listed is kept.
        assertEquals(List.of("ADMOB"), ads().GetIntegrations().stream().map(m -> m.getClass().getSimpleName().replace("Mediator", "").toUpperCase()).toList());
        AndroidVideoAdvertisementManager.showVideo("shop");
        await("runStartCallback");
        assertEquals("runShowCallback(0, )", await("runShowCallback").substring(33));
    }

    @Test
    public void forcedWinnerWinsOverAHigherPrice() throws Exception {
        start(CONFIRM, UNITY, VUNGLE);
        // The forced UNITY wins even though its 1.5 is below Vungle's 2.5; the confirmed
        // impression id proves which network showed.
        AndroidVideoAdvertisementManager.setForcedWinnerMediator("UNITY");
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        await("runRequestCallback(0");
        AndroidVideoAdvertisementManager.showVideo("shop");
        await("runShowCallback(0");
        confirmedImpression("unity-u1-");
    }

    @Test
    public void aShownUnityAdIsNotOfferedAgainUntilTheNextLoads() throws Exception {
        start("", UNITY);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        await("runRequestCallback(0");
        // Fill is turned off after the load, so any later load finds nothing. The no-winner result
        // expected below then shows that the ad already shown was not offered again.
        com.unity3d.ads.UnityAds.fill = false;
        AndroidVideoAdvertisementManager.showVideo("shop");
        await("runShowCallback(0");
        engine = EngineLog.mark();
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        assertEquals("runRequestCallback(2, There's no winner in auction)", await("runRequestCallback").substring(33));
    }

    @Test
    public void unityLoadsAgainWhenTheNetworkReturnsAfterANoFill() throws Exception {
        com.unity3d.ads.UnityAds.fill = false;
        start("", UNITY);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        await("runRequestCallback(2");
        // the network drops and comes back, and Unity has an ad again
        com.unity3d.ads.UnityAds.fill = true;
        // The network loss and return are simulated: the active network info is cleared and every
        // registered callback is told onLost, then the info is restored and every callback is told
        // onAvailable. With fill now on, the next request succeeds.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onLost(network);
        shadowOf(cm).setActiveNetworkInfo(info);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onAvailable(network);
        engine = EngineLog.mark();
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        assertEquals("runRequestCallback(0, )", await("runRequestCallback").substring(33));
    }

    /** requestVideo and showVideo(slot) as the engine calls them, shown to its end. */
    void show(String slot) throws Exception {
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        await("runRequestCallback(0");
        AndroidVideoAdvertisementManager.showVideo(slot);
        await("runShowCallback(0");
    }

    @Test
    public void aShownSlotWaitsForItsNextTimingAcrossStarts() throws Exception {
        // The shop slot has empty rules and a timing of [0,3600]; the same string is used at every
        // start so that all three starts read the same settings.
        String timers = "\"timers\":{\"shop\":{\"rules\":[],\"timing\":[0,3600]}},";
        start(timers, VUNGLE);
        show("shop");
        // the slot on screen is reported as capped, but eligible
        AndroidVideoAdvertisementManager.shownSlot("shop");
        assertNotNull(logged("--- OnSlotOnScreen: shop /  /  / false / true"));
        // the next start saves another slot's show; the start after it still finds shop capped
        tearDown();
        setUp();
        start(timers, VUNGLE);
        show("bonus");
        tearDown();
        setUp();
        // Clears the first start's OnSlotOnScreen line, so the check below can only pass on a line
        // from the third start.
        ShadowLog.clear();
        // startAds rather than start, so the settings are loaded before shownSlot is called, even
        // though no video is shown this time.
        startAds(timers, VUNGLE);
        AndroidVideoAdvertisementManager.shownSlot("shop");
        assertNotNull(logged("--- OnSlotOnScreen: shop /  /  / false / true"));
    }

    @Test
    public void aSlotsRulesAndTimingEachApplyWithoutTheOther() throws Exception {
        // shop has only rules and bonus has only timing, so each field is tested while the other
        // is missing.
        start("\"timers\":{\"shop\":{\"rules\":[]},\"bonus\":{\"timing\":[0,3600]}},", VUNGLE);
        show("shop");
        // A new mark, so show("bonus") waits for bonus's callbacks rather than finding the ones
        // shop left.
        engine = EngineLog.mark();
        show("bonus");
        // Clears earlier output, so only the two shownSlot lines below are checked.
        ShadowLog.clear();
        // shop keeps GAMEPLAY_SMALL's timings, whose second wait is 0; bonus waits its hour
        AndroidVideoAdvertisementManager.shownSlot("shop");
        AndroidVideoAdvertisementManager.shownSlot("bonus");
        assertNotNull(logged("--- OnSlotOnScreen: shop /  /  / true / true"));
        assertNotNull(logged("--- OnSlotOnScreen: bonus /  /  / false / true"));
    }

    @Test
    public void noFillFailsTheRequest() throws Exception {
        setFills(false);
        // Every network is listed but none fills, so the video request and the interstitial
        // request both get code 2.
        start("\"admob_only\":2,", ADMOB, UNITY, VUNGLE);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        assertEquals("runRequestCallback(2, There's no winner in auction)", await("runRequestCallback").substring(33));
        AndroidVideoAdvertisementManager.requestInterstitial("level_end");
        await("runInterstitialRequestCallback(2");
    }

    @Test
    public void interstitialIsRequestedAndShown() throws Exception {
        // admob_only 2: every network is active, AdMob for interstitials only
        start("\"admob_only\":2,", ADMOB, UNITY, VUNGLE);
        AndroidVideoAdvertisementManager.requestInterstitial("level_end");
        assertEquals("runInterstitialRequestCallback(0, )", await("runInterstitialRequestCallback").substring(33));
        AndroidVideoAdvertisementManager.showInterstitial("level_end");
        await("runInterstitialStartCallback");
        assertEquals("runInterstitialShowCallback(0, )", await("runInterstitialShowCallback").substring(33));
    }

    @Test
    public void anInterstitialThatFailsToShowIsReportedFailed() throws Exception {
        start("\"admob_only\":2,", ADMOB);
        AndroidVideoAdvertisementManager.requestInterstitial("level_end");
        assertEquals("runInterstitialRequestCallback(0, )", await("runInterstitialRequestCallback").substring(33));
        // showError is set after the load has succeeded, so only the show fails, and its text is
        // passed through as the callback's message.
        com.google.android.gms.ads.interstitial.InterstitialAd.showError = "The ad has already been shown.";
        AndroidVideoAdvertisementManager.showInterstitial("level_end");
        assertEquals("runInterstitialShowCallback(2, The ad has already been shown.)", await("runInterstitialShowCallback").substring(33));
    }

    /** The game's side of GSAds' other calls: the SDK started through the shell, settings loaded. */
    GSAds startAds(String extraSettings, String... integrations) throws Exception {
        start(extraSettings, integrations);
        // getGiServices(false) starts the SDK through the shell. The extra idle after
        // onGiAdsSettingsLoaded runs work the settings load posted to the main looper before ads()
        // is read.
        AndroidVideoAdvertisementManager.getGiServices(false);
        await("onGiAdsSettingsLoaded(1");
        shadowOf(Looper.getMainLooper()).idle();
        return ads();
    }

    @Test
    public void bannerIsShownSetInvisibleAndHidden() throws Exception {
        GSAds ads = startAds("\"admob_only\":2,", ADMOB);
        List<String> events = new ArrayList<>();
        BannerHandler banner = ads.GetBannerManager().createBanner(ads.activity);
        banner.requestAd("menu", new BannerEventListener() {
            @Override public void onEvent(String event) { events.add(event); }
            @Override public void onLoaded() { events.add("loaded"); }
        });
        // Show is called only after the BannerLoaded log line, so the banner being shown is
        // already loaded.
        until(() -> logged("--- BannerLoaded: menu / ADMOB-B") != null);
        ads.ShowBanner(banner, new BannerMessageListener() {
            @Override public void onDisplayed() { events.add("displayed"); }
            @Override public void onNotDisplayed(String reason) { events.add(reason); }
            @Override public void onHidden() { events.add("hidden"); }
        });
        until(() -> events.contains("displayed"));
        ViewGroup container = ads.GetBannerManager().bannerContainer;
        // The shown banner is the single child of the manager's banner container.
        assertEquals(1, container.getChildCount());
        // Each change of visibility is waited for with until rather than checked at once, and then
        // reversed.
        ads.SetBannerVisibility(banner, 0);
        until(() -> ads.GetBannerVisibility(banner) == 0);
        ads.SetBannerVisibility(banner, 1);
        until(() -> ads.GetBannerVisibility(banner) == 1);
        ads.HideBanner(banner);
        // Hiding the banner both removes its view and clears activeBanner.
        until(() -> container.getChildCount() == 0 && ads.activeBanner == null);
        // PrepareBanner with no provider that the settings choose tells why
        AdsSettings.bannerProvider = "NONE";
        ads.PrepareBanner("menu", new BannerEventListener() {
            @Override public void onEvent(String event) { events.add(event); }
            @Override public void onLoaded() {}
        });
        until(() -> events.get(events.size() - 1).startsWith("No banner provider was chosen"));
        // bannerProvider is a static that outlives the test, so its value is put back.
        AdsSettings.bannerProvider = "ADMOB-B";
    }

    @Test
    public void aBannerAskedForBeforeTheSettingsLoadsWhenTheyCome() throws Exception {
        start("", ADMOB);
        // the server answers the settings only after the banner was asked for (a failed load would drop it)
        CountDownLatch asked = new CountDownLatch(1);
        // The config answer is held until the latch is counted down, or for at most 10 s. The
        // latch is counted down only after PrepareBanner, so the banner is asked for while the
        // settings are still loading.
        server.endpoint("config", request -> {
            try { asked.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            return new StandinServer.Response(200, StandinServer.encode("{\"v\":1,\"admob_only\":2,\"i\":[" + ADMOB + "]}"));
        });
        AndroidVideoAdvertisementManager.getGiServices(false);
        ads().PrepareBanner("menu", new BannerEventListener() {
            @Override public void onEvent(String event) {}
            @Override public void onLoaded() {}
        });
        asked.countDown();
        until(() -> logged("--- BannerLoaded: menu / ADMOB-B") != null);
    }

    @Test
    public void nativeAdWinsItsAuctionAndIsShownInTheGamesViews() throws Exception {
        GSAds ads = startAds("\"admob_only\":2,", ADMOB);
        List<String> events = new ArrayList<>();
        // A one-element array, so the anonymous callback can hand back the ad it receives.
        InterstitialProvider[] ad = new InterstitialProvider[1];
        ads.PrepareInterstitial("menu", new InterstitialCallback() {
            @Override public void onError(String error) { events.add(error); }
            @Override public void onAdReady(InterstitialProvider provider) { ad[0] = provider; }
        }, AdType.NATIVE);
        until(() -> ad[0] != null);
        assertTrue(ad[0].isNative());
        // The three containers are passed in the order icon, choices, media; the check below
        // expects the ad's icon to land in the first one.
        FrameLayout icon = new FrameLayout(ads.activity), choices = new FrameLayout(ads.activity), media = new FrameLayout(ads.activity);
        ads.ShowNative("menu", ads.activity, ad[0], new InterstitialListener() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onAdFailed(String reason) { events.add(reason); }
            @Override public void onAdClosed() { events.add("closed"); }
        }, icon, choices, media, List.of(new View(ads.activity)));
        until(() -> events.contains("closed"));
        assertEquals(List.of("loaded", "closed"), events);
        assertEquals(1, icon.getChildCount());
        // without personalised-ads consent AdMob asks for non-personalised ads
        AdmobMediator admob = (AdmobMediator) ads.GetIntegrations().get(0);
        // Without consent, AdMob's request carries the extra npa set to "1"; with consent, npa is
        // absent.
        GSAds.OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_ADMOB", false);
        assertEquals("1", admob.buildAdRequest().extras.getString("npa"));
        GSAds.OnConsentPersonalizedAdsChangedVendor("PERSONALIZED_ADS_ADMOB", true);
        assertNull(admob.buildAdRequest().extras.getString("npa"));
    }

    @Test
    public void prerollIsPlayedAndItsEndReported() throws Exception {
        GSAds ads = startAds("\"preroll\":\"http://127.0.0.1/intro.mp4\",", VUNGLE);
        assertTrue(ads.IsPrerollAvailable());
        List<Boolean> ended = new ArrayList<>();
        ads.ShowPreroll(ads.activity, ended::add);
        ShadowActivity.IntentForResult started = shadowOf(ads.activity).getNextStartedActivityForResult();
        // ShowPreroll starts an activity for a result, with the preroll URL from the settings as
        // its data.
        assertEquals("http://127.0.0.1/intro.mp4", started.intent.getDataString());
        assertNotNull(logged("--- OnPrerollPlayed: intro.mp4"));
        // Feeding back the started request code with RESULT_OK ends the preroll, and the listener
        // gets true exactly once.
        AndroidVideoAdvertisementManager.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals(List.of(true), ended);
    }

    @Test
    public void aGameEventWithAnIncentiveReachesTheIncentiveListener() throws Exception {
        GSAds ads = startAds("\"insentive\":{\"Level_done\":{\"reward\":5}},", VUNGLE);
        List<String> offered = new ArrayList<>();
        ads.SetInsentiveListener((event, insentive) -> offered.add(event + " " + insentive));
        // Only Level_done has an incentive in the settings, so Level_start reaches no listener,
        // and the one entry holds the incentive JSON as it was configured.
        AndroidVideoAdvertisementManager.logEvent(0, "Level_start", "{}", "{}");
        AndroidVideoAdvertisementManager.logEvent(0, "Level_done", "{\"level\":\"3\"}", "{}");
        assertEquals(List.of("Level_done {\"reward\":5}"), offered);
    }
}
