package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalnolix.gsservices.GameServices;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandinServer;
import testsupport.EngineLog;

/**
 * Rewarded video and interstitial (jobs 19, 20) as the engine drives them through
 * AndroidVideoAdvertisementManager, over the ad networks' stand-ins and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidVideoAdvertisementManagerTest {
    static final String UNITY = "{\"id\":\"UNITY\",\"app\":\"unity-game\",\"key\":\"rewardedVideo\"}";
    static final String VUNGLE = "{\"id\":\"VUNGLE\",\"app\":\"vungle-app\",\"key\":\"vungle-placement\"}";
    static final String ADMOB = "{\"id\":\"ADMOB\",\"app\":\"admob-app\",\"key\":\"admob-rewarded\",\"interstitial\":\"admob-interstitial\"}";
    StandinServer server;
    EngineLog engine;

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
        GameServices.instance = null;
        server = new StandinServer();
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

    static void setFills(boolean fill) {
        com.unity3d.ads.UnityAds.fill = fill;
        com.vungle.ads.RewardedAd.fill = fill;
        com.vungle.ads.RewardedAd.giveReward = true;
        com.google.android.gms.ads.interstitial.InterstitialAdPreloader.fill = fill;
    }

    /** initGIAds and provideExtraParams as the engine calls them, with settings naming the networks. */
    void start(String extraSettings, String... integrations) {
        server.settings("main", "{\"v\":1,\"USE_SERVER_CALLBACK\":1," + extraSettings
                + "\"i\":[" + String.join(",", integrations) + "]}");
        AndroidVideoAdvertisementManager.initGIAds("island2", "aws-app", "aws-key", "", "none", "", "", false, false, false, false);
        GameServices.setServerUrl(server.url("main"));
        AndroidVideoAdvertisementManager.provideExtraParams("u1", "DE", 3, false, true);
    }

    /** Waits for the engine call, running the UI thread meanwhile as the looper would. */
    String await(String call) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String c : engine.calls())
                if (c.startsWith("AndroidVideoAdvertisementManager." + call)) return c;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no " + call + " in " + engine.calls());
    }

    String confirmedImpression() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (server.requests("impression").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
        return server.requests("impression").get(0).decoded("q");
    }

    @Test
    public void rewardedVideoAuctionPicksTheBestPriceShowsItAndConfirmsTheImpression() throws Exception {
        start("", UNITY, VUNGLE);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        assertEquals("runRequestCallback(0, )", await("runRequestCallback").substring(33));
        List<StandinServer.Request> bids = server.requests("external");
        assertEquals(2, bids.size());
        assertEquals("u1", bids.get(0).params.get("user_id"));

        AndroidVideoAdvertisementManager.showVideo("shop");
        await("runStartCallback");
        assertEquals("runShowCallback(0, )", await("runShowCallback").substring(33));
        // the higher price (Vungle's) won, and its impression id is the one confirmed
        assertTrue(confirmedImpression(), confirmedImpression().contains("\"id\":\"vungle-u1-"));
    }

    @Test
    public void skippedVideoIsReportedAsSkipped() throws Exception {
        com.vungle.ads.RewardedAd.giveReward = false;
        start("", VUNGLE);
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        await("runRequestCallback(0");
        AndroidVideoAdvertisementManager.showVideo("shop");
        assertEquals("runShowCallback(1, )", await("runShowCallback").substring(33));
    }

    @Test
    public void noFillFailsTheRequest() throws Exception {
        setFills(false);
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
}
