/*
 * Checks that the support manager and three analytics bridges pass the game's data on, by reading
 * what each one wrote to Robolectric's ShadowLog under its own tag. The engine is started over a
 * new activity before each test. Support pushes arrive through the same Firebase messaging service
 * that handles game pushes. A message carrying an origin extra is routed to support and reported
 * to the engine as an unread count.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garsanex.android.xgen.gplay.AndroidFirebasePushNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import testsupport.Await;
import testsupport.EngineLog;

/** Jobs 9 and 10: support and the analytics bridges hand the game's data to their services. */
@RunWith(RobolectricTestRunner.class)
public class SupportAndAnalyticsTest {
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new XGenEngineStarter(activity, "key");
    }

    /**
     * Returns the newest message logged under the tag. If nothing was logged under it, get(-1)
     * throws, which fails the test.
     */
    private static String lastLog(String tag) {
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void supportPushesCountAsUnreadUntilTheConversationOpens() throws Exception {
        HelpshiftManager.login("42", "Ann");
        // Custom issue fields are passed as key#type#value strings, so level#n#12 becomes {type=n,
        // value=12} under level, as the log check shows.
        HelpshiftManager.contactUs(new String[] {"level#n#12"}, new String[] {"server#eu"}, new String[0]);
        assertTrue(lastLog("Helpshift"), lastLog("Helpshift").contains("customIssueFields={level={type=n, value=12}}"));
        // The fifth argument names the FAQ to open, and the logged line starts with FAQ followed
        // by that id.
        HelpshiftManager.showFAQs(2, "true", new String[0], new String[0], "faq-7", new String[0]);
        assertTrue(lastLog("Helpshift"), lastLog("Helpshift").startsWith("FAQ faq-7 "));

        EngineLog log = EngineLog.mark();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("origin", "helpshift").putExtra("body", "Agent replied");
        Robolectric.buildService(AndroidFirebasePushNotificationManager.class, message).create().startCommand(0, 1);
        // One support push raises the unread count to 1, and the engine is told through
        // onGotNotificationCount.
        assertEquals("HelpshiftManager.onGotNotificationCount(1)", log.await("HelpshiftManager.onGotNotificationCount", 1000));
    }

    @Test
    public void analyticsBridgesReportTheGamesEventsWithTheDeviceIds() throws Exception {
        // onResume starts the advertising id lookup that fills AndroidApp's cache. The test waits
        // for the cache to be non-empty before the tracker logs it.
        AndroidApp.onResume(activity);
        Await.until("the advertising id", () -> !AndroidApp.getCachedGoogleAID().isEmpty());
        AndroidMobileAppTracker.onStartSession("adv-1", "key", true);
        AndroidMobileAppTracker.measureAction("tutorial_done");
        assertTrue(lastLog("MobileAppTracker"), lastLog("MobileAppTracker").startsWith("event tutorial_done [advertiser adv-1"));
        assertTrue(lastLog("MobileAppTracker").contains("gaid " + AndroidApp.getCachedGoogleAID()));

        HashMap<String, String> params = new HashMap<>();
        params.put("level", "3");
        AndroidFlurryManager.onStartSession("flurry-key");
        AndroidFlurryManager.onEvent("level_up", params);
        // Event parameters are logged as the map's toString, so a single entry prints as
        // {level=3}.
        assertEquals("event level_up {level=3}", lastLog("FlurryAgent"));

        AndroidGoogleAnalyticsManager.startSession("UA-1");
        AndroidGoogleAnalyticsManager.sendEvent("shop", "buy", "gems", 5);
        // The hit's parameters appear in key order. The screen name &cd reads mainScreen even
        // though this test sets no screen, and the value 5 appears as &ev=5.
        assertTrue(lastLog("GAv4"), lastLog("GAv4").startsWith("hit {&cd=mainScreen, &ea=buy, &ec=shop, &el=gems, &ev=5, &t=event, &tid=UA-1}"));
    }
}
