package com.jalnolix.gsads.mediators.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.RewardedCallback;
import com.jalnolix.gsads.rewarded.RewardedInstance;
import com.jalnolix.gsads.rewarded.RewardedLoadListener;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandinServer;

/** The in-house network's job: bid, download, GSInhouseActivity, and its result back to the game. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InhouseAdsTest {
    StandinServer server;
    Activity activity;
    GameServices gs;
    volatile GSAds ads;
    final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        GameServices.instance = null;
        server = new StandinServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The server offers a video bid (v1, daily cap 1) and a web bid, with these weights. */
    void start(int videoWeight, int webWeight, String meta) throws Exception {
        server.inhouseBid("{\"req_id\":\"v1\",\"ecpm\":1.5,\"w\":" + videoWeight + ",\"promo\":\"island3\",\"daily\":1,\"total\":5}");
        server.inhouseBid("{\"req_id\":\"" + server.url("web") + "offer\",\"ecpm\":2,\"w\":" + webWeight + ",\"promo\":\"web1\",\"daily\":5,\"total\":5}");
        server.inhouseVideo("v1", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, Map.of("meta.json", meta,
                "index.html", "<button onclick=\"JsAppBridge.PerformScheme('island3://open')\">Play</button>"));
        // the settings come once GSAds is started, as over a real network
        server.endpoint("config", request -> {
            while (ads == null) Thread.yield();
            return new StandinServer.Response(200, StandinServer.encode("{\"i\":[{\"id\":\"GI\",\"app\":\"island2\"}]}"));
        });
        gs = new GameServices(activity.getApplication(), "island2");
        GameServices.setServerUrl(server.url("main"));
        GameServices.setFallbackUrl(server.url("fallback"));
        gs.setUserId("u1").setUserCountry("DE");
        gs.init(activity);
        gs.onCreate();
        ads = (GSAds) gs.initAds(activity);
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** AndroidVideoAdvertisementManager.cacheVideo: PrepareVideo, answered by the auction's winner. */
    RewardedInstance request() throws Exception {
        RewardedInstance[] loaded = new RewardedInstance[1];
        ads.PrepareVideo(new RewardedLoadListener() {
            @Override public void onLoaded(RewardedInstance instance) { loaded[0] = instance; }
            @Override public void onLoadFailed(String error) { results.add("failed " + error); }
        });
        await("the auction", () -> loaded[0] != null || !results.isEmpty());
        return loaded[0];
    }

    /** AndroidVideoAdvertisementManager.showVideo, then the screen it started, created. */
    GSInhouseActivity show(RewardedInstance displayer) {
        ads.ShowVideo("slot", activity, displayer, new RewardedCallback() {
            @Override public void onStarted() { results.add("started"); }
            @Override public void onCompleted() { results.add("completed"); }
            @Override public void onSkipped() { results.add("skipped"); }
            @Override public void onFailed(String error) { results.add("failed"); }
        }, new java.util.LinkedList<>());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GSInhouseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(AdsSettings.gsRequestCode, started.requestCode);
        return Robolectric.buildActivity(GSInhouseActivity.class, started.intent).setup().get();
    }

    /** The screen's result, delivered as XGenMainActivity.onActivityResult hands it on. */
    void deliver(GSInhouseActivity screen) {
        assertTrue(screen.isFinishing());
        gs.onActivityResult(AdsSettings.gsRequestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void videoBidIsDownloadedPlayedWithItsEndCardAndRewards() throws Exception {
        start(1, 0, "{}");
        RewardedInstance displayer = request();
        assertTrue(String.valueOf(results), displayer instanceof InhouseDisplayer);
        String cache = activity.getCacheDir().getCanonicalPath();
        assertTrue(new File(cache, "v1-video.mp4").isFile() && new File(cache, "v1-final/meta.json").isFile());
        assertEquals("v1", server.requests("get_video").get(0).params.get("req_id"));
        // one bid per prepared ad: the auction gets the bid of the cached video, with its id
        assertEquals(1, server.requests("internal").size());
        assertEquals("bid-1", displayer.getAdapter().getName());

        GSInhouseActivity screen = show(displayer);
        assertEquals(cache + "/v1-video.mp4", shadowOf(screen.video).getVideoPath());
        shadowOf(screen.video).getOnCompletionListener().onCompletion(null);
        assertEquals("file://" + cache + "/v1-final/index.html", shadowOf(screen.web).getLastLoadedUrl());
        ((JsAppBridge) shadowOf(screen.web).getJavascriptInterface("JsAppBridge")).PerformScheme("island3://open");
        screen.close.performClick();
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("give_clicked", 0));
        deliver(screen);
        assertEquals(List.of("started", "completed"), results);
        // the show counts against the ad's daily cap of 1, so the next ad finds no bid
        await("the next bid", () -> server.requests("internal").size() == 2 && ads.GetIntegrations().get(0) instanceof GsInhouseMediator
                && ((GsInhouseMediator) ads.GetIntegrations().get(0)).getRewardHandler().state == LoadState.FAILED);
    }

    @Test
    public void backSkipsTheVideoOnceMetaAllowsIt() throws Exception {
        start(1, 0, "{\"skip\":5}");
        GSInhouseActivity screen = show(request());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.video.seekTo(5000);
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        deliver(screen);
        assertEquals(List.of("started", "skipped"), results);
    }

    @Test
    public void webBidIsShownAsWebAd() throws Exception {
        start(0, 1, "{}");
        RewardedInstance displayer = request();
        assertTrue(String.valueOf(results), displayer instanceof InhouseRewardedDisplayer);
        assertTrue(server.requests("get_video").isEmpty());
        GSInhouseActivity screen = show(displayer);
        assertEquals(View.GONE, screen.video.getVisibility());
        assertEquals(server.url("web") + "offer", shadowOf(screen.web).getLastLoadedUrl());
        shadowOf(screen.web).getWebViewClient().onPageFinished(screen.web, server.url("web") + "offer");
        screen.onBackPressed();
        deliver(screen);
        assertEquals(List.of("started", "completed"), results);
    }

    @Test
    public void unplayableVideoFailsTheShow() throws Exception {
        start(1, 0, "{}");
        GSInhouseActivity screen = show(request());
        shadowOf(screen.video).getOnErrorListener().onError(null, 1, 0);
        deliver(screen);
        assertEquals(List.of("started", "failed"), results);
    }

    @Test
    public void cacheIsValidOnlyWhileFreshWithBothFiles() throws Exception {
        VideoCache cache = new VideoCache(null);
        cache.context = activity;
        cache.cacheJson = "{\"final_id\":\"f\",\"video_id\":\"v\"}";
        cache.cacheTimestamp = Calendar.getInstance().getTimeInMillis();
        new File(activity.getCacheDir(), "f.zip").createNewFile();
        assertFalse(cache.isCacheValid());
        new File(activity.getCacheDir(), "v.mp4").createNewFile();
        assertTrue(cache.isCacheValid());
        cache.cacheTimestamp -= (AdsSettings.maxGsCacheTime + 1) * 1000;
        assertFalse(cache.isCacheValid());
    }

    @Test
    public void assetIdsAndZipEntriesStayInsideTheCache() throws Exception {
        VideoCache cache = new VideoCache(null);
        cache.context = activity;
        cache.finalId = "../f";
        cache.videoId = "v";
        String[] error = new String[1];
        cache.downloadAssets(new AdLoadCallback() {
            @Override public void onLoaded() { error[0] = "loaded"; }
            @Override public void onFailed(String e) { error[0] = e; }
        });
        assertEquals("Invalid asset id", error[0]);

        File zip = new File(activity.getCacheDir(), "f.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../evil.html"));
            out.write(1);
        }
        cache.unzip(zip.getPath(), activity.getCacheDir() + "/f/");
        assertFalse(new File(activity.getCacheDir(), "evil.html").exists());
    }
}
