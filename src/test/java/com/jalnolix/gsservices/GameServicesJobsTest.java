/*
 * Drives GameServices the way the engine does, through AndroidVideoAdvertisementManager's static
 * calls. AndroidVideoAdvertisementManagerTest serves as a shell for setup, teardown, the engine's
 * start and waiting on engine calls. Settings and other requests go to a local StandinServer with
 * a main and a fallback base, each serving the given JSON or refusing when given null. Results are
 * read from three places: the calls the engine received, the log lines each sender writes under
 * its tag, and the requests the server recorded. A new process is imitated by tearing the shell
 * down and setting it up again, after which server must be read from the shell once more.
 */
package com.jalnolix.gsservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.garsanex.android.xgen.AndroidVideoAdvertisementManager;
import com.garsanex.android.xgen.AndroidVideoAdvertisementManagerTest;
import com.garsanex.android.xgen.XGenEngineStarter;
import com.garsanex.android.xgen.XGenMainActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsd2d.GSD2DService;
import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gstraf.GSTraf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import standin.StandinServer;
import standin.StandinServer.Request;
import testsupport.EngineLog;

/**
 * The SDK core's jobs (13-16, 18, 24) as the engine drives them through
 * AndroidVideoAdvertisementManager: answers read from the engine stand-in's calls, the shell's own
 * answers, the senders' stand-ins (logged under their tags) and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServicesJobsTest {
    /**
     * NEW_SESSION_TIME 120 and Facebook purchase logs on. The aws_filter allows and flushes every
     * event but forbids Blocked, which the event test relies on.
     */
    static final String SETTINGS = "{\"v\":3,\"NEW_SESSION_TIME\":120,\"facebook_purchase_logs_enabled\":1,"
            + "\"aws_filter\":{\"allowed_events\":[\"*\"],\"forbidden_events\":[\"Blocked\"],\"flush_after\":[\"*\"]}}";
    /**
     * The same settings with an "a" list holding one entry of id FIREBASE, inserted right after
     * "v":3 so the rest stays equal. The tests that use it read FirebaseAnalytics log lines.
     */
    static final String FIREBASE = SETTINGS.replace("{\"v\":3,", "{\"v\":3,\"a\":[{\"id\":\"FIREBASE\"}],");
    /**
     * SETTINGS_LOADED is the start of the engine call. The tests expect "1" after it when settings
     * arrive and "2" when neither base gave any; for example, both refusing gives
     * onGiAdsSettingsLoaded(2.
     */
    static final String AWS = "AmazonMobileAnalytics", SETTINGS_LOADED = "onGiAdsSettingsLoaded(";
    /**
     * The shell owns the server, the engine log mark and the engine's start; its setUp and
     * tearDown run around every test here.
     */
    final AndroidVideoAdvertisementManagerTest shell = new AndroidVideoAdvertisementManagerTest();
    StandinServer server;

    @Before
    public void setUp() throws Exception {
        shell.setUp();
        // shell.setUp creates the server, so this field must be read again after every setUp.
        server = shell.server;
    }

    @After
    public void tearDown() {
        shell.tearDown();
    }

    /** The engine's start (initGIAds, provideExtraParams) with these settings on the main and fallback servers (null refuses). */
    GameServices start(String main, String fallback) {
        shell.start("");
        GameServices.setFallbackUrl(server.url("fallback"));
        server.settings("main", main);
        // A null body makes that base refuse the settings request.
        server.settings("fallback", fallback);
        return AndroidVideoAdvertisementManager.getGiServices(false);
    }

    /** Waits, running the UI thread, until value gives something. */
    @SuppressWarnings("unchecked")
    static <T> T await(Callable<T> value) throws Exception {
        // The one-element array lets the lambda hand the value out; until stops as soon as it is
        // non-null.
        Object[] found = new Object[1];
        AndroidVideoAdvertisementManagerTest.until(() -> (found[0] = value.call()) != null);
        return (T) found[0];
    }

    static String logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(part)) return item.msg;
        return null;
    }

    /** The request to endpoint that this test expects (an earlier test's late retry may come too). */
    Request request(String endpoint, Predicate<Request> which) throws Exception {
        return await(() -> server.requests(endpoint).stream().filter(which).findFirst().orElse(null));
    }

    @Test
    public void startUpCreatesTheModulesSendsLaunchEventsAndANewSessionReloadsTheSettings() throws Exception {
        GameServices gs = start(SETTINGS, null);
        shell.await(SETTINGS_LOADED + "1");
        List<Class<?>> modules = gs.getServices().stream().<Class<?>>map(Object::getClass).toList();
        assertTrue(modules.toString(), modules.containsAll(List.of(GSAds.class, GSD2DService.class, GSGameplay.class, GSTraf.class)));
        // Both launch events, install and app launch, must reach the AWS sender.
        await(() -> logged(AWS, "a_Install "));
        await(() -> logged(AWS, "a_App_launch "));
        // back after a pause longer than the settings' NEW_SESSION_TIME: a new session reloads them
        Activity activity = XGenEngineStarter.getActivity();
        AndroidVideoAdvertisementManager.onPause(activity);
        // Moves the pause back by 121, one more than the NEW_SESSION_TIME of 120, so the resume
        // counts as a new session.
        gs.lastPauseTime -= 121;
        // A new mark, so the next await sees only a load made after the resume and not the first
        // one.
        shell.engine = EngineLog.mark();
        AndroidVideoAdvertisementManager.onResume(activity);
        shell.await(SETTINGS_LOADED + "1");
    }

    @Test
    public void settingsAreAskedForTheUserCachedAndAFullRefusalIsReported() throws Exception {
        start(SETTINGS, null);
        shell.await(SETTINGS_LOADED + "1");
        Request request = request("config", r -> r.base.equals("main"));
        assertEquals("island2", request.params.get("app"));
        assertEquals("u1", request.params.get("user"));
        assertEquals("12.380.0", request.params.get("vc"));   // the manifest's versionName
        // the next start (a new process) finds them in the cache while both servers refuse
        shell.tearDown();
        shell.setUp();
        server = shell.server;
        // Both bases refuse, so only settings cached by the first start can turn the Facebook
        // purchase logs on.
        start(null, null);
        assertTrue(AndroidVideoAdvertisementManager.staticGetFacebookPurchaseLogsEnabled());
        // Even with cached settings, the refusal is still reported to the engine as 2, and the
        // fallback must have been asked.
        shell.await(SETTINGS_LOADED + "2");
        request("config", r -> r.base.equals("fallback"));
    }

    @Test
    public void settingsComeFromTheFallbackWhenTheMainServerRefuses() throws Exception {
        start(null, SETTINGS);
        shell.await(SETTINGS_LOADED + "1");
        request("config", r -> r.base.equals("fallback"));
        // Once the fallback has answered, the main server's refusal must not reach the engine as a
        // failure.
        assertFalse(shell.engine.calls().contains("AndroidVideoAdvertisementManager." + SETTINGS_LOADED + "2)"));
    }

    @Test
    public void failedSettingsAreRetriedByTheEnginesNextEvent() throws Exception {
        GameServices gs = start(null, null);
        shell.await(SETTINGS_LOADED + "2");
        // From now on the fallback serves settings, so the next retry can succeed.
        server.settings("fallback", SETTINGS);
        // another trigger may be retrying meanwhile: the event retries only from a failure
        AndroidVideoAdvertisementManagerTest.until(() -> {
            // The event is sent only while the state is SS_FAILED, so it never lands on top of a
            // retry that is already running.
            if (gs.state == GameServices.SettingsStatus.SS_FAILED)
                AndroidVideoAdvertisementManager.logEvent(0, "Level_done", "{}", "{}");
            return gs.isSettingsLoaded();
        });
        shell.await(SETTINGS_LOADED + "1");
    }

    @Test
    public void eventsFromTheEngineReachEachSenderThroughItsFilter() throws Exception {
        start(FIREBASE, null);
        shell.await(SETTINGS_LOADED + "1");
        // Params and values are JSON strings. The AWS line prefixes names with g_, shows the param
        // as g_level=3 and the value as the double 5.0, and adds user_id u1.
        AndroidVideoAdvertisementManager.logEvent(0, "Level_done", "{\"level\":\"3\"}", "{\"coins\":5}");
        AndroidVideoAdvertisementManager.logEvent(0, "Blocked", "{}", "{}");
        AndroidVideoAdvertisementManager.logLevelUp(7);
        String aws = await(() -> logged(AWS, "g_Level_done "));
        assertTrue(aws, aws.contains("g_level=3") && aws.contains("user_id=u1") && aws.contains("g_coins=5.0"));
        String firebase = await(() -> logged("FirebaseAnalytics", "g_Level_done user=u1 "));
        assertTrue(firebase, firebase.contains(" g_coins=5.0 ") && firebase.contains(" g_level=3 "));
        // logLevelUp(7) is logged as a_Levelup with level=7.0.
        String levelUp = await(() -> logged(AWS, "a_Levelup "));
        assertTrue(levelUp, levelUp.contains("level=7.0"));
        // AWS's server-side filter forbids it, Firebase's bundled one lets it through
        await(() -> logged("FirebaseAnalytics", "g_Blocked"));
        // Checked only after Firebase has logged Blocked; the absence of an AWS line then shows
        // that AWS's filter dropped it.
        assertNull(logged(AWS, "g_Blocked"));
    }

    @Test
    public void theAwsSendersKeysStayOutOfTheDeviceLog() throws Exception {
        start(SETTINGS, null);
        String activating = await(() -> logged("GSServices", "Activating AWS Sender"));
        assertFalse(activating, activating.contains("aws-app") || activating.contains("aws-key"));
    }

    @Test
    public void abTestParamsGoWithTheSettingsRequestAndTheConfigReachesTheEngine() throws Exception {
        // the engine's start with A/B tests on (the shell keeps the first initGIAds)
        AndroidVideoAdvertisementManager.initGIAds("island2", "aws-app", "aws-key", "", "none", "", "", true, false, false, true);
        GameServices gs = start("{\"tags\":\"exp1\",\"experiment_properties\":{\"bank\":\"B\"}}", null);
        assertTrue(AndroidVideoAdvertisementManager.isABTestsEnabled());
        // the settings request waits for the conversion, which the attribution SDK hands in
        gs.setConversion(Map.of("install_time", "2026-12-01 10:00:00", "media_source", "fb"));
        shell.await(SETTINGS_LOADED + "1");
        // Picks the config request that carries user_properties and decodes that parameter.
        String params = request("config", r -> r.params.containsKey("user_properties")).decoded("user_properties");
        assertTrue(params, params.contains("\"install_date\":\"2026-12-01\"") && params.contains("\"install_channel\":\"fb\""));
        // experiment_properties becomes the engine's A/B config string with loading state 1, and
        // tags is read back as exp1.
        assertEquals("{\"bank\":\"B\"}", AndroidVideoAdvertisementManager.getABTestConfigJsonString());
        assertEquals(1, AndroidVideoAdvertisementManager.getABTestConfigLoadingState());
        assertEquals("exp1", gs.getAbTestManager().getTags());
    }

    @Test
    public void conversionAndAdvertisingIdAreReportedOnceAndDeepLinksReachTheEngine() throws Exception {
        GameServices gs = start(SETTINGS, null);
        String advid = AdvertisingIdClient.getAdvertisingIdInfo(XGenEngineStarter.getActivity()).getId();
        // The advertising id must be reported once, together with user_id u1.
        request("advid", r -> "u1".equals(r.params.get("user_id")) && advid.equals(r.decoded("advid")));
        // the attribution SDK's calls
        gs.setAfid("af-1");
        Map<String, String> conversion = Map.of("is_first_launch", "true", "af_dp", "island2://level/3");
        gs.setConversion(conversion);
        shell.await("onProcessDeepLink(island2://level/3)");
        // false is mapped to null so that await keeps waiting until conversion_hash is stored,
        // before the repeat below is sent.
        await(() -> gs.hasSetting("conversion_hash") ? true : null);
        gs.setConversion(conversion);   // the same again is not reported, a changed one is
        gs.setConversion(Map.of("campaign", "autumn"));
        request("conversion", r -> r.decoded("c").contains("autumn"));
        gs.setAppOpenAttribution(Map.of("af_dp", "island2://level/5"));
        shell.await("onProcessDeepLink(island2://level/5)");
        List<Request> reports = server.requests("conversion").stream().filter(r -> "af-1".equals(r.params.get("afid"))).toList();
        // Exactly two reports under afid af-1: the first conversion and the changed one, without
        // the repeat.
        assertEquals(2, reports.size());
        assertEquals("island2://level/3", new JSONObject(reports.get(0).decoded("c")).getString("af_dp"));
    }

    /** The program's start: Android creates XGenMainActivity (its onCreate runs initGIAds), then the engine's provideExtraParams. */
    void startGame() {
        // Only create runs here: onCreate calls initGIAds, then the main URL and settings are set
        // before provideExtraParams.
        Robolectric.buildActivity(XGenMainActivity.class).create();
        GameServices.setServerUrl(server.url("main"));
        server.settings("main", SETTINGS);
        AndroidVideoAdvertisementManager.provideExtraParams("u1", "DE", 3, false, true);
    }

    @Test
    public void appsFlyersAttributionReachesTheServerAndTheEngineAndItsFailureTheSdk() throws Exception {
        try {
            // These static fields are what AppsFlyerLib answers with in this test; the finally
            // block clears them so later tests get no attribution.
            AppsFlyerLib.conversion = Map.of("is_first_launch", true, "af_dp", "island2://level/3");
            AppsFlyerLib.appOpen = Map.of("af_dp", "island2://level/5");
            startGame();
            shell.await("onProcessDeepLink(island2://level/3)");
            shell.await("onProcessDeepLink(island2://level/5)");
            String afid = AppsFlyerLib.getInstance().getAppsFlyerUID(XGenEngineStarter.getActivity());
            Request report = request("conversion", r -> afid.equals(r.params.get("afid")));
            assertEquals("island2://level/3", new JSONObject(report.decoded("c")).getString("af_dp"));
            // the next start (a new process), where AppsFlyer reports a failure
            AppsFlyerLib.conversion = null;
            AppsFlyerLib.appOpen = null;
            AppsFlyerLib.conversionFailure = "network timeout";
            shell.tearDown();
            shell.setUp();
            server = shell.server;
            startGame();
            // The failure must reach the XGEN log with AppsFlyer's message.
            await(() -> logged("XGEN", "OnInstallConversionDataFailed: network timeout"));
        } finally {
            AppsFlyerLib.conversion = null;
            AppsFlyerLib.appOpen = null;
            AppsFlyerLib.conversionFailure = null;
        }
    }

    @Test
    public void remoteConfigBonusOpensItsLinkAndPaymentsGoToTheServer() throws Exception {
        // A remote-config default for bonus_fb, which the Firebase settings then act on.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("bonus_fb", "island2://bonus/7"));
        start(FIREBASE, null);
        Activity activity = XGenEngineStarter.getActivity();
        // Polls the started activities until one opens the bonus link.
        await(() -> {
            Intent opened = shadowOf(activity).getNextStartedActivity();
            return opened != null && "island2://bonus/7".equals(opened.getDataString()) ? opened : null;
        });
        await(() -> logged(AWS, "_bonus.granted {_bonus=island2://bonus/7"));
        AndroidVideoAdvertisementManager.providePayment("gems_100", "USD", "$0.99", "receipt-1");
        // String.valueOf turns a missing c into "null", so requests without it are skipped instead
        // of throwing.
        Request payment = request("purchase", r -> String.valueOf(r.decoded("c")).contains("receipt-1"));
        assertEquals("u1", payment.params.get("user"));
        assertTrue(payment.decoded("c"), payment.decoded("c").contains("\"product_id\":\"gems_100\""));
    }
}
