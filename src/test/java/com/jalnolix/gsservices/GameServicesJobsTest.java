package com.jalnolix.gsservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalnolix.gsd2d.GSD2DService;
import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.settings.SettingsListener;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gstraf.GSTraf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandinServer;

/** The SDK core's jobs, run the way the shell's initGIAds / checkGiServicesInit join GameServices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameServicesJobsTest {
    static final String SETTINGS = "{\"v\":3,\"NEW_SESSION_TIME\":120,\"countrycode\":\"DE\","
            + "\"aws_filter\":{\"allowed_events\":[\"*\"],\"forbidden_events\":[\"Blocked\"],\"flush_after\":[\"*\"]}}";
    StandinServer server;
    Activity activity;
    GameServices gs;
    final List<Integer> loaded = new ArrayList<>();      // what the shell hands to onGiAdsSettingsLoaded
    final List<String> callbacks = new ArrayList<>();    // what reaches the shell's ServiceCallback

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

    /** initGIAds, provideExtraParams and checkGiServicesInit, with a run's server URLs. */
    GameServices start(boolean abTests) throws Exception {
        GameServices.setApiVersion("v8");
        gs = new GameServices(activity.getApplication(), "island2");
        gs.setSettingsCallback(new SettingsListener() {
            @Override public void OnSettingsUpdated() { loaded.add(1); }
            @Override public void OnSettingsFailed(String error) { loaded.add(2); }
        });
        gs.setListener(new ServiceCallback() {
            @Override public void onInstallConversionDataLoaded(Map<String, String> data) { callbacks.add("conversion " + data); }
            @Override public void onAppOpenAttribution(Map<String, String> data) { callbacks.add("open " + data); }
            @Override public void onInstallConversionDataFailed(String error) { callbacks.add("failed " + error); }
            @Override public void onCampaignLoaded(String campaign) { callbacks.add("campaign " + campaign); }
        });
        GameServices.setServerUrl(server.url("main"));
        GameServices.setFallbackUrl(server.url("fallback"));
        gs.setUserId("u1").setUserCountry("DE").setUserIap(false).setDaysSinceInstall(3).setOrganic(true);
        gs.getAbTestManager().setEnabled(abTests);
        gs.init(activity);
        gs.initD2DService("d2d-key", "d2d-secret");
        gs.getStatsManager().activateAwsSender(activity, "aws-app", "aws-key", true);
        gs.onCreate();
        gs.initAds(activity);
        gs.initGameplay(activity);
        gs.initTraf("YOUR_TRAF_APP_KEY", "u1");
        return gs;
    }

    static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T result;
        while ((result = value.call()) == null || Boolean.FALSE.equals(result)) {
            if (System.currentTimeMillis() > end) return result;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    static String logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(part)) return item.msg;
        return null;
    }

    @Test
    public void startUpCreatesModulesSendsLaunchEventsAndSurvivesRetry() throws Exception {
        server.settings("main", SETTINGS);
        start(false);
        assertTrue(await(() -> loaded.contains(1)));
        List<Class<?>> modules = new ArrayList<>();
        for (GameServicesListener s : gs.getServices()) modules.add(s.getClass());
        assertTrue(modules.toString(), modules.contains(GSD2DService.class) && modules.contains(GSGameplay.class) && modules.contains(GSTraf.class));
        assertNotNull(await(() -> logged("AmazonMobileAnalytics", "a_Install ")));
        assertNotNull(await(() -> logged("AmazonMobileAnalytics", "a_App_launch ")));
        // checkGiServicesInit retries the whole start-up after a later step failed
        assertSame(gs, gs.init(activity));
        // back after a pause longer than NEW_SESSION_TIME: a new session reloads the settings
        gs.onPause(activity);
        gs.lastPauseTime -= 121;
        gs.onResume(activity);
        assertTrue(await(() -> server.requests("config").size() == 2));
    }

    @Test
    public void settingsAreLoadedCachedAndReportedFailedWhenRefused() throws Exception {
        server.settings("main", SETTINGS);
        start(false);
        assertTrue(await(() -> loaded.contains(1)));
        StandinServer.Request request = server.requests("config").get(0);
        assertEquals("island2", request.params.get("app"));
        assertEquals("u1", request.params.get("user"));
        assertNotNull(request.params.get("vc"));
        assertTrue(!"null".equals(request.params.get("vc")));
        assertEquals(120, com.jalnolix.gsservices.settings.AdsSettings.newSessionTime);
        // the next start finds the settings in the cache while both servers refuse
        server.settings("main", null);
        GameServices.instance = null;
        loaded.clear();
        start(false);
        assertEquals("DE", gs.getSettingsConfig().getString("countrycode", ""));
        assertTrue(await(() -> loaded.contains(2)));
        assertTrue(!loaded.contains(1));
        assertEquals("fallback", server.requests("config").get(2).base);
    }

    @Test
    public void settingsComeFromTheFallbackWhenTheMainServerRefuses() throws Exception {
        server.settings("fallback", SETTINGS);
        start(false);
        assertTrue(await(() -> loaded.contains(1)));
        assertEquals(List.of(1), loaded);
        assertEquals("fallback", server.requests("config").get(1).base);
    }
    @Test
    public void eventsReachEachSenderThroughItsFilter() throws Exception {
        server.settings("main", SETTINGS.replace("{\"v\":3,", "{\"v\":3,\"a\":[{\"id\":\"FIREBASE\"}],"));
        start(false);
        assertTrue(await(() -> loaded.contains(1)));
        // AndroidVideoAdvertisementManager.logEvent(0, "Level_done", {"level":"3"}, {"coins":5})
        gs.sendGameEvent(new AdsEvent("Level_done").addAttribute("level", "3").addDoubleMetric("coins", 5));
        gs.sendGameEvent(new AdsEvent("Blocked"));
        String aws = await(() -> logged("AmazonMobileAnalytics", "g_Level_done "));
        assertNotNull(aws);
        assertTrue(aws, aws.contains("g_level=3") && aws.contains("user_id=u1") && aws.contains("g_coins=5.0"));
        String firebase = await(() -> logged("FirebaseAnalytics", "g_Level_done user=u1 "));
        assertTrue(firebase, firebase.contains(" g_coins=5.0 ") && firebase.contains(" g_level=3 "));
        // AWS's server-side filter forbids it, Firebase's bundled one lets it through
        assertNotNull(await(() -> logged("FirebaseAnalytics", "g_Blocked")));
        assertNull(logged("AmazonMobileAnalytics", "g_Blocked"));
    }

    @Test
    public void abTestParamsGoWithTheSettingsRequestAndTheConfigComesBack() throws Exception {
        server.settings("main", "{\"tags\":\"exp1\",\"experiment_properties\":{\"bank\":\"B\"}}");
        start(true);
        assertTrue(gs.getAbTestManager().isEnabled());
        assertTrue(server.requests("config").isEmpty());   // held until the conversion arrives
        Map<String, String> conversion = new HashMap<>();
        conversion.put("install_time", "2026-12-01 10:00:00");
        conversion.put("media_source", "fb");
        gs.setConversion(conversion);
        assertTrue(await(() -> loaded.contains(1)));
        String params = server.requests("config").get(0).decoded("user_properties");
        assertTrue(params, params.contains("\"install_date\":\"2026-12-01\"") && params.contains("\"install_channel\":\"fb\""));
        assertEquals("{\"bank\":\"B\"}", gs.getAbTestManager().getConfig().toString());
        assertEquals("exp1", gs.getAbTestManager().getTags());
    }

    @Test
    public void conversionAndAdvertisingIdAreReportedOnce() throws Exception {
        server.settings("main", SETTINGS);
        start(false);
        StandinServer.Request advid = await(() -> server.requests("advid").isEmpty() ? null : server.requests("advid").get(0));
        assertNotNull(advid);
        assertEquals("u1", advid.params.get("user_id"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), advid.decoded("advid"));
        gs.setAfid("af-1");
        Map<String, String> conversion = new HashMap<>();
        conversion.put("campaign", "spring");
        gs.setConversion(conversion);
        assertTrue(await(() -> gs.hasSetting("conversion_hash")));
        gs.setConversion(conversion);
        Map<String, String> open = new HashMap<>();
        open.put("af_dp", "island2://level/5");
        gs.setAppOpenAttribution(open);
        assertEquals(1, server.requests("conversion").size());
        StandinServer.Request report = server.requests("conversion").get(0);
        assertEquals("af-1", report.params.get("afid"));
        assertEquals("{\"campaign\":\"spring\"}", report.decoded("c"));
        assertEquals(List.of("campaign spring", "conversion {campaign=spring}", "campaign spring", "conversion {campaign=spring}",
                "open {af_dp=island2://level/5}"), callbacks);
    }

    @Test
    public void remoteConfigBonusOpensItsLinkAndPaymentsGoToTheServer() throws Exception {
        Map<String, Object> remote = new HashMap<>();
        remote.put("bonus_fb", "island2://bonus/7");
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(remote);
        server.settings("main", SETTINGS.replace("{\"v\":3,", "{\"v\":3,\"a\":[{\"id\":\"FIREBASE\"}],"));
        start(false);
        android.content.Intent opened = await(() -> shadowOf(activity).getNextStartedActivity());
        assertNotNull(opened);
        assertEquals("island2://bonus/7", opened.getDataString());
        assertNotNull(await(() -> logged("AmazonMobileAnalytics", "_bonus.granted {_bonus=island2://bonus/7")));
        GSGameplay gameplay = null;
        for (GameServicesListener s : gs.getServices()) if (s instanceof GSGameplay) gameplay = (GSGameplay) s;
        // AndroidVideoAdvertisementManager.providePayment
        gameplay.GetPaymentManager().providePayment("gems_100", "USD", "$0.99", "receipt-1");
        StandinServer.Request payment = await(() -> server.requests("purchase").isEmpty() ? null : server.requests("purchase").get(0));
        assertNotNull(payment);
        assertEquals("u1", payment.params.get("user"));
        assertTrue(payment.decoded("c"), payment.decoded("c").contains("\"product_id\":\"gems_100\"") && payment.decoded("c").contains("receipt-1"));
    }

    @Test
    public void failedSettingsAreRetriedByTheNextEvent() throws Exception {
        start(false);
        assertTrue(await(() -> loaded.contains(2)));
        server.settings("fallback", SETTINGS);
        assertTrue(await(() -> {
            if (gs.state == GameServices.SettingsStatus.SS_FAILED)
                gs.sendGameEvent(new AdsEvent("Level_done"));
            return loaded.contains(1);
        }));
        assertTrue(gs.isSettingsLoaded());
    }
}
