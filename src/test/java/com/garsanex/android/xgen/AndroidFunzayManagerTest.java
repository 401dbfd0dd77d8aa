/*
 * AndroidFunzayManager is used through static calls. setUp builds an XGenEngineStarter on a fresh
 * activity, and start inits the overlay and picks up its WebView and bridge. The page's side is
 * checked as the last evaluated script after the main looper idles. The engine's side is checked
 * through EngineLog, whose mark opens a window of recorded calls that await searches. Most tests
 * call drainHttp right after start, so the login result reaches the page before their own calls
 * and the last script stays predictable.
 */
package com.garsanex.android.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.WebBridge;
import com.elravo.fzmobile.http.HttpClient;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FunzayServer;
import testsupport.EngineLog;

/**
 * The Funzay overlay (job 25) as the engine drives it through AndroidFunzayManager, against the
 * stand-in Funzay host; the page's side is played through the JavaScript bridge FzClient.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFunzayManagerTest {
    private FunzayServer server;
    private WebView web;
    /**
     * Found by the name FzView registered it under; its methods act as the page.
     */
    private WebBridge page;

    @Before
    public void setUp() throws Exception {
        server = new FunzayServer(Collections.singletonMap("key1", "secret1"));
        // The XGenEngineStarter is rebuilt on a new activity before every test. Its key argument
        // is separate from key1, the consumer key used at login.
        new XGenEngineStarter(Robolectric.buildActivity(Activity.class).setup().get(), "key");
    }

    @After
    public void tearDown() {
        server.stop();
        // FzView sets the JVM's cookie handler; other tests' HTTP calls go without it
        CookieHandler.setDefault(null);
    }

    @Test
    public void initFzMobileLogsInToTheHostAndLoadsItsPage() throws Exception {
        // Holding the HTTP thread on this latch keeps the login from answering. The ready message
        // then sees only the push flag the view sends itself.
        CountDownLatch hold = new CountDownLatch(1);
        HttpClient.getInstance().execute(() -> await(hold));
        start();
        page.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        assertEquals("push flag sent", ";FZ.Native.setPushesAllowed({\"state\":true});", lastScript());
        // Releasing the latch lets the queued login run; drainHttp waits for it and then idles the
        // looper.
        hold.countDown();
        drainHttp();

        Map<String, String> login = server.logins.get(0);
        assertEquals("key1", login.get("consumer_key"));
        assertEquals("7", login.get("level"));
        assertEquals("S-1", login.get("support_id"));
        // The expected user id is "u" followed by the hex hashCode of the udid the login sent; for
        // example, a hashCode of 255 gives "uff".
        String user = "u" + Integer.toHexString(login.get("udid").hashCode());
        assertEquals(";FZ.Native.loginResult({\"success\":true,\"user\":{\"user_id\":\"" + user
                + "\",\"level\":\"7\",\"support_id\":\"S-1\"}});", lastScript());

        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.url() + "/gic4/?consumer_key=key1&version=1.2", url);
        // the session cookie of the login reaches the page
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<b id='user'>" + user + "</b>"));
            assertTrue(html.contains("FzClient.postMessage('fzclient_ready')"));
        }
    }

    @Test
    public void showFunzayOpensTheAskedPageAndBackAndPauseReachIt() throws Exception {
        XGenMainActivity game = Robolectric.buildActivity(XGenMainActivity.class).setup().get();
        start();
        drainHttp();
        // showFunzay(1) produces the SUPPORT.NEW page state in the script below; it is held
        // because the page is not ready yet.
        AndroidFunzayManager.showFunzay(1);
        assertNull("kept until the page is ready", lastScript());
        page.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        assertEquals(";FZ.Native.showFunzay({state:FZ.Constants.GIC_PAGES.SUPPORT.NEW});", lastScript());

        // Back as Android delivers it to the activity, whose engine view holds focus.
        EngineLog log = EngineLog.mark();
        pressBack(game);
        // While the overlay is hidden, Back goes to the engine as key code 4, which is
        // KEYCODE_BACK.
        assertNotNull("hidden overlay leaves Back to the game", log.await("XGenEngineStarter.onKey(4, 1)", 5000));
        // show and hide are the page reporting its visibility; lastScript idles so each takes
        // effect before the next key.
        page.show();
        lastScript();
        log = EngineLog.mark();
        // With the page shown, Back is sent to the page as a script rather than to the engine.
        pressBack(game);
        assertEquals(";FZ.Native.back();", lastScript());
        page.hide();
        lastScript();
        pressBack(game);
        assertNotNull(log.await("XGenEngineStarter.onKey(4, 0)", 5000));
        // Filtering to onKey entries ignores other engine calls in the window; the press while the
        // page showed added none.
        assertEquals("no key reaches the game while the page shows, Back does again once it hides",
                "[XGenEngineStarter.onKey(4, 1), XGenEngineStarter.onKey(4, 0)]",
                log.calls().stream().filter(c -> c.startsWith("XGenEngineStarter.onKey")).collect(Collectors.toList()).toString());
        // Pause and resume are forwarded to the page as appState, with active false and then true.
        AndroidFunzayManager.onPause();
        assertEquals(";FZ.Native.appState({\"active\":false});", lastScript());
        AndroidFunzayManager.onResume();
        assertEquals(";FZ.Native.appState({\"active\":true});", lastScript());
    }

    @Test
    public void pageRewardAndSoundMuteReachTheEngine() throws Exception {
        start();
        drainHttp();
        page.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        EngineLog log = EngineLog.mark();
        page.userReward("gold", 10);
        // The mute call answers its callback with false. The engine-side entries are awaited
        // afterwards because they may be logged later than the scripts.
        page.gameCall("fz_soundMute", "[true]", "FZ.Native.answer");
        assertEquals(";FZ.Native.answer(false);", lastScript());
        // The token request is not handled and answers its callback with an error object.
        page.requestFacebookToken("fb-app", "[\"email\"]", "FZ.Native.facebook");
        assertEquals(";FZ.Native.facebook({\"error\":\"Not implemented yet\"});", lastScript());
        assertNotNull(log.await("AndroidFunzayManager.onUserReward(gold, 10)", 5000));
        assertNotNull(log.await("AndroidFunzayManager.onGiCShow(true)", 5000));
    }

    @Test
    public void levelPaymentSupportIdAndPushTokenReachThePage() throws Exception {
        start();
        drainHttp();
        page.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        // After ready each setter is evaluated at once, so lastScript shows it straight away.
        AndroidFunzayManager.setLevel(12);
        assertEquals(";FZ.Native.setPlayerLevel({\"level\":12});", lastScript());
        // The expected JSON carries the amount as the integer 100 and has no currency field,
        // although "USD" is passed.
        AndroidFunzayManager.savePayment("gems_100", "USD", 0.99, "gems", 100);
        assertEquals(";FZ.Native.savePayment({\"productId\":\"gems_100\",\"price\":0.99,"
                + "\"subjectCurrency\":\"gems\",\"subjectAmount\":100});", lastScript());
        AndroidFunzayManager.updatePushToken("tok-1");
        assertEquals(";FZ.Native.updatePushToken({\"token\":\"tok-1\"});", lastScript());
        // The support id is checked through the page value inGamePlayerId rather than through a
        // script.
        AndroidFunzayManager.setSupportId("S-9");
        lastScript();
        assertEquals("S-9", page.getValue("inGamePlayerId"));
    }

    @Test
    public void pushesTurnedOffStayOffWhenTheOverlayStartsAgain() throws Exception {
        start();
        drainHttp();
        page.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        // After setObj(0.0), stopping and starting the overlay again must send setPushesAllowed
        // with state false.
        AndroidFunzayManager.setObj(0.0);
        AndroidFunzayManager.stopFzMobile();
        AndroidFunzayManager.startFzMobile();
        assertEquals(";FZ.Native.setPushesAllowed({\"state\":false});", lastScript());
    }

    @Test
    public void badHostAndCallsBeforeInitLeaveTheGameRunning() throws Exception {
        // A host containing a space gives no view, and the calls after it must not throw while no
        // view exists.
        AndroidFunzayManager.initFzMobile("http://bad host", "key1", "secret1", "1.2", "p", "S-1", 7);
        lastScript();
        assertNull(AndroidFunzayManager.getFzView());
        AndroidFunzayManager.showFunzay(1);
        AndroidFunzayManager.requestLayout();
        // Idling runs any posted work, so a failure inside it would surface in this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * initFzMobile as the engine calls it; the login runs on the SDK's HTTP thread (drainHttp
     * waits for it, so its answer to the page comes before a test's own calls).
     */
    private void start() {
        // key1 and secret1 match the server's only pair; level 7 and support id S-1 are the values
        // the login assertions expect.
        AndroidFunzayManager.initFzMobile(server.url(), "key1", "secret1", "1.2", "player7", "S-1", 7);
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView is the view's first child.
        web = (WebView) AndroidFunzayManager.getFzView().getChildAt(0);
        page = (WebBridge) shadowOf(web).getJavascriptInterface(FzView.JAVASCRIPT_OBJECT_NAME);
    }

    private void pressBack(Activity game) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when start never ran, as in the bad-host test.
        return web != null ? shadowOf(web).getLastEvaluatedJavascript() : null;
    }

    private void drainHttp() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        HttpClient.getInstance().execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Idling after the drain runs the scripts that the login posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(CountDownLatch latch) {
        try {
            // After 20 seconds without a count-down the task ends anyway, so the HTTP thread is
            // not held forever.
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
