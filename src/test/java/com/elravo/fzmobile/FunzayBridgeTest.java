/*
 * Each test builds an FzView on a fresh Robolectric activity, inits it against a local
 * FunzayServer and waits for the login to answer. It then plays the page through the WebBridge
 * that the view registered on its WebView. Whatever native code sends to the page is read as the
 * last evaluated JavaScript after idling the main looper. For that reason a test only ever sees
 * the most recent script, and assertions are placed right after the call that should produce it.
 */
package com.elravo.fzmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.WebBridge;
import com.elravo.fzmobile.http.HttpClient;
import com.elravo.fzmobile.service.SimpleGameValuesProvider;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.FunzayServer;

/**
 * The rules the overlay's jobs rest on: what the game sends waits for the page, payments are sent
 * again until the page confirms them, page results find their GICCall, and login failures reach
 * the page with their code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FunzayBridgeTest {
    /**
     * A fresh server per test that accepts only key1 with secret1; stopping it makes a later login
     * fail.
     */
    private FunzayServer server;
    private WebView web;
    /**
     * The object FzView registered on web; calling its methods plays the page calling into native
     * code.
     */
    private WebBridge bridge;

    @Before
    public void setUp() throws Exception {
        server = new FunzayServer(Collections.singletonMap("key1", "secret1"));
    }

    @After
    public void tearDown() {
        server.stop();
        // FzView sets the JVM's cookie handler; other tests' HTTP calls go without it
        CookieHandler.setDefault(null);
    }

    @Test
    public void scriptsWaitForThePageAndPaymentsAreSentAgainUntilConfirmed() throws Exception {
        FzView view = start("secret1", server.url());
        // Called before the page is ready, so nothing is evaluated yet; the script is held until
        // the ready message.
        view.getController().setPlayerLevel(12);
        assertNull(lastScript());
        bridge.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        assertEquals(";FZ.Native.setPlayerLevel({\"level\":12});", lastScript());

        view.getController().savePayment("gems_100", "USD", 0.99, "gems", 100.0);
        String payment = lastScript();
        assertTrue(payment, payment.startsWith(";FZ.Native.savePayment({\"productId\":\"gems_100\""));
        // A loaded message followed by a ready message acts as a page reload. The unconfirmed
        // payment is evaluated again and is the last script.
        reloadPage();
        assertEquals(payment, lastScript());
        // Once the page confirms the payment, the next reload does not resend it, and the login
        // result is the last script.
        bridge.confirm("rpc_payment_success");
        reloadPage();
        assertTrue(lastScript().startsWith(";FZ.Native.loginResult({\"success\":true"));
    }

    @Test
    public void eachPageResultReachesItsOwnGicCallbackOnce() throws Exception {
        FzView view = start("secret1", server.url());
        bridge.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        List<String> results = new ArrayList<>();
        view.getController().GICCall("first", null, result -> results.add("first " + result));
        // The token is read from the call's JSON argument by stripping the wrapper with a regex.
        // Each GICCall gets its own token, which the page passes back in callResult.
        String first = new JSONObject(lastScript().replaceAll("^;FZ.Native.call\\((.*)\\);$", "$1")).getString("token");
        view.getController().GICCall("second", null, result -> results.add("second " + result));
        String second = new JSONObject(lastScript().replaceAll("^;FZ.Native.call\\((.*)\\);$", "$1")).getString("token");
        bridge.callResult(first, "1");
        bridge.callResult(second, "2");
        // A second result for the already answered first token must reach no callback, so results
        // keeps one entry per call.
        bridge.callResult(first, "3");
        // Called only to idle the main looper so that queued callbacks run before the assertion.
        lastScript();
        assertEquals(Arrays.asList("first 1", "second 2"), results);
    }

    @Test
    public void loginFailuresReachThePageWithTheirCode() throws Exception {
        // The wrong secret makes the login fail, and the page's result carries code 2.
        start("wrong secret", server.url());
        bridge.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        assertTrue(lastScript(), lastScript().matches(";FZ.Native.loginResult\\(\\{\"success\":false.*\"code\":2,.*"));
        // With the server stopped the login cannot connect, and the result carries code 4 instead.
        server.stop();
        start("secret1", server.url());
        bridge.postMessage(FzView.FZCLIENT_READY_MESSAGE);
        assertTrue(lastScript(), lastScript().matches(";FZ.Native.loginResult\\(\\{\"success\":false.*\"code\":4,.*"));
    }

    /** An FzView over an activity, initialised for host; returns when the login has answered. */
    private FzView start(String secret, String host) throws InterruptedException {
        // A new activity on each call, so a test can start twice and web and bridge then point at
        // the latest view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FzView view = new FzView(activity);
        activity.setContentView(view);
        view.init(new SimpleGameValuesProvider("key1", secret, host, "1.2", "7", "S-1"));
        web = (WebView) view.getChildAt(0);
        bridge = (WebBridge) shadowOf(web).getJavascriptInterface(FzView.JAVASCRIPT_OBJECT_NAME);
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued on the SDK's HTTP thread behind the login, so its count-down
        // means the login has been handled.
        HttpClient.getInstance().execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return view;
    }

    private void reloadPage() {
        bridge.postMessage(FzView.FZCLIENT_LOADED_MESSAGE);
        bridge.postMessage(FzView.FZCLIENT_READY_MESSAGE);
    }

    private String lastScript() {
        // Idling runs pending main-thread posts, such as scripts posted from the HTTP thread,
        // before the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
