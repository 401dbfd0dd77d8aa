/*
 * Tests the in-house ad path end to end: a local server offers a video bid and a web bid,
 * AndroidVideoAdvertisementManager requests and shows the ad, and the result of GSInhouseActivity
 * goes back to the engine. Each test calls request or bid first, then show to get the created
 * screen, drives it, and passes it to deliver. The results are checked as the engine callback
 * lines that the shared AndroidVideoAdvertisementManagerTest shell records. The volatile requested
 * flag holds back the config reply until requestVideo has been called.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.mediators.gs.GSInhouseActivity;
import com.jalnolix.gsads.mediators.gs.GsInhouseMediator;
import com.jalnolix.gsads.mediators.gs.JsAppBridge;
import com.jalnolix.gsads.mediators.gs.LoadState;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandinServer;

/**
 * The in-house network (job 22) as the engine drives it through AndroidVideoAdvertisementManager:
 * bid, download, GSInhouseActivity, and its result back to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class InhouseAdsJobTest {
    /**
     * JSON entry passed to shell.start and returned again inside the config response's "i" array.
     */
    static final String GI = "{\"id\":\"GI\",\"app\":\"island2\"}";
    /**
     * Borrows the other test class's setup, server, start, await and teardown, so this class uses
     * the same engine and server wiring.
     */
    final AndroidVideoAdvertisementManagerTest shell = new AndroidVideoAdvertisementManagerTest();
    /**
     * Volatile because the config handler polls it while the test thread sets it, and the write
     * must be seen without a lock.
     */
    volatile boolean requested;
    /**
     * Set by bid, and serves as both the web bid's req_id and the URL the screen is expected to
     * load.
     */
    String webAd;
    /**
     * JSON fragment spliced into the config reply, so a test can change the settings by assigning
     * it before calling request.
     */
    String settings = "\"USE_SERVER_CALLBACK\":1";

    @Before
    public void setUp() throws Exception {
        shell.setUp();
    }

    @After
    public void tearDown() {
        // The field is static and USE_WINS:0 in a test's settings may turn it off, so it is reset
        // before the next test reads it.
        AdsSettings.useWins = true;
        shell.tearDown();
    }

    /** bid, with the auction won. */
    void request(int videoWeight, int webWeight, String meta) throws Exception {
        // Code 0 with an empty message means the auction was won, as opposed to code 2 with a
        // reason in theInhouseWaitHoldsAcrossARestart.
        assertEquals("runRequestCallback(0, )", bid(videoWeight, webWeight, meta));
    }

    /** The server offers a video bid (v1, daily cap 1) and a web bid with these weights; requestVideo; what the engine got. */
    String bid(int videoWeight, int webWeight, String meta) throws Exception {
        StandinServer server = shell.server;
        webAd = server.url("web") + "offer";
        // v1 has a daily cap of 1, so after one show it cannot be offered again the same day; the
        // tests pass weight 1 to the bid they want to win and 0 to the other.
        server.inhouseBid("{\"req_id\":\"v1\",\"ecpm\":1.5,\"w\":" + videoWeight + ",\"promo\":\"island3\",\"daily\":1,\"total\":5}");
        // The web bid's req_id is the URL itself, which is what the screen later loads in its web
        // view.
        server.inhouseBid("{\"req_id\":\"" + webAd + "\",\"ecpm\":2,\"w\":" + webWeight + ",\"promo\":\"web1\",\"daily\":5,\"total\":5}");
        // Serves v1's video bytes and an end card whose button calls JsAppBridge.PerformScheme;
        // meta.json comes from the caller.
        server.inhouseVideo("v1", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, Map.of("meta.json", meta,
                "index.html", "<button onclick=\"JsAppBridge.PerformScheme('island3://open')\">Play</button>"));
        shell.start("", GI);
        // the settings come once GSAds is started, as over a real network
        server.endpoint("config", r -> {
            while (!requested) Thread.yield();
            // The handler spins on requested, so the settings cannot reach the SDK before
            // requestVideo has been called.
            return new StandinServer.Response(200, StandinServer.encode("{\"v\":1," + settings + ",\"i\":[" + GI + "]}"));
        });
        AndroidVideoAdvertisementManager.requestVideo(new String[0], new String[0]);
        // Releases the waiting config handler; requestVideo must already have returned.
        requested = true;
        // Drops the first 33 characters of the recorded line, so what remains starts at the
        // callback name, e.g. "runRequestCallback(0, )".
        return shell.await("runRequestCallback").substring(33);
    }

    /** showVideo, then the screen it started for result, created. */
    GSInhouseActivity show() throws Exception {
        AndroidVideoAdvertisementManager.showVideo("shop");
        shell.await("runStartCallback");
        // The screen is started for result from the engine's activity, so it is read from that
        // activity's shadow.
        ShadowActivity.IntentForResult started = shadowOf(XGenEngineStarter.getActivity()).getNextStartedActivityForResult();
        assertEquals(GSInhouseActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code must match, because deliver passes gsRequestCode back to
        // onActivityResult.
        assertEquals(AdsSettings.gsRequestCode, started.requestCode);
        // Builds the screen from the captured intent and runs it through create, start and resume.
        return Robolectric.buildActivity(GSInhouseActivity.class, started.intent).setup().get();
    }

    /** The screen's result, handed on as XGenMainActivity.onActivityResult does; what the engine got. */
    String deliver(GSInhouseActivity screen) throws Exception {
        // The screen has to finish itself, after close or back, before its result code and intent
        // are final.
        assertTrue(screen.isFinishing());
        AndroidVideoAdvertisementManager.onActivityResult(AdsSettings.gsRequestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return shell.await("runShowCallback").substring(33);
    }

    @Test
    public void videoBidIsDownloadedPlayedWithItsEndCardAndRewarded() throws Exception {
        request(1, 0, "{}");
        String cache = XGenEngineStarter.getActivity().getCacheDir().getCanonicalPath();
        // The video is cached as v1-video.mp4 and the end card unpacked into the v1-final folder,
        // both before the request callback.
        assertTrue(new File(cache, "v1-video.mp4").isFile() && new File(cache, "v1-final/meta.json").isFile());
        assertEquals("v1", shell.server.requests("get_video").get(0).params.get("req_id"));
        // one bid per prepared ad: the auction gets the bid of the cached video
        assertEquals(1, shell.server.requests("internal").size());

        GSInhouseActivity screen = show();
        assertEquals(cache + "/v1-video.mp4", shadowOf(screen.video).getVideoPath());
        // Ending the video switches the screen to the end card in its web view.
        shadowOf(screen.video).getOnCompletionListener().onCompletion(null);
        assertEquals("file://" + cache + "/v1-final/index.html", shadowOf(screen.web).getLastLoadedUrl());
        ((JsAppBridge) shadowOf(screen.web).getJavascriptInterface("JsAppBridge")).PerformScheme("island3://open");
        screen.close.performClick();
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("give_clicked", 0));
        // Code 0 here, against code 1 when back skips the video.
        assertEquals("runShowCallback(0, )", deliver(screen));
        shell.confirmedImpression("bid-1\"");
        // the show counts against the ad's daily cap of 1, so the next ad finds no bid
        GSAds ads = (GSAds) GameServices.instance.getServices().stream().filter(s -> s instanceof GSAds).findFirst().get();
        // and starts the in-house timer's next wait
        assertFalse(ads.GetTimers().isPassed(AdsSettings.gsTimerPrefsKey));
        GsInhouseMediator inhouse = (GsInhouseMediator) ads.GetIntegrations().get(0);
        // Allows up to 10 s for the follow-up load, polling every 20 ms; the assertions then
        // report whatever state was reached.
        long end = System.currentTimeMillis() + 10000;
        while (inhouse.getRewardHandler().state != LoadState.FAILED && System.currentTimeMillis() < end) Thread.sleep(20);
        // The second internal request is the reload after the show; with v1 capped and the web bid
        // at weight 0 it ends FAILED.
        assertEquals(2, shell.server.requests("internal").size());
        assertEquals(LoadState.FAILED, inhouse.getRewardHandler().state);
    }

    @Test
    public void aBidKeptForTheDayIsNotOfferedPastItsDailyCap() throws Exception {
        // Runs with wins turned off in the settings; the daily cap must still hold.
        settings = "\"USE_WINS\":0";
        request(1, 0, "{}");
        GSInhouseActivity screen = show();
        screen.onBackPressed();
        deliver(screen);
        GsInhouseMediator inhouse = (GsInhouseMediator) AndroidVideoAdvertisementManagerTest.ads().GetIntegrations().get(0);
        AndroidVideoAdvertisementManagerTest.until(() -> inhouse.getRewardHandler().state == LoadState.FAILED);
    }

    @Test
    public void backSkipsTheVideo() throws Exception {
        request(1, 0, "{}");
        GSInhouseActivity screen = show();
        screen.onBackPressed();
        // Back before the video ends gives code 1.
        assertEquals("runShowCallback(1, )", deliver(screen));
    }

    @Test
    public void theShownAdsEndCardFolderIsRemoved() throws Exception {
        request(1, 0, "{}");
        File endCard = new File(XGenEngineStarter.getActivity().getCacheDir(), "v1-final");
        assertTrue(endCard.isDirectory());
        GSInhouseActivity screen = show();
        screen.onBackPressed();
        deliver(screen);
        // The end-card folder exists after the download and is removed once the show is delivered.
        assertFalse(endCard.exists());
    }

    @Test
    public void webBidIsShownAsWebAd() throws Exception {
        request(0, 1, "{}");
        // A web bid needs no video download.
        assertTrue(shell.server.requests("get_video").isEmpty());
        GSInhouseActivity screen = show();
        assertEquals(View.GONE, screen.video.getVisibility());
        assertEquals(webAd, shadowOf(screen.web).getLastLoadedUrl());
        // Finishing the page load is simulated by hand before back closes the screen; the result
        // is still code 0.
        shadowOf(screen.web).getWebViewClient().onPageFinished(screen.web, webAd);
        screen.onBackPressed();
        assertEquals("runShowCallback(0, )", deliver(screen));
    }

    @Test
    public void theInhouseWaitHoldsAcrossARestart() throws Exception {
        // the in-house bid that wins starts the in-house timer's wait
        request(0, 1, "{}");
        // the next start reads the saved timers before its settings register the in-house timer
        shell.tearDown();
        // A fresh setup stands for the next app start; requested is reset so the new config
        // handler waits again.
        shell.setUp();
        requested = false;
        // The web bid still has weight 1, but the saved wait from the first start blocks it,
        // giving code 2.
        assertEquals("runRequestCallback(2, There's no winner in auction)", bid(0, 1, "{}"));
    }
}
