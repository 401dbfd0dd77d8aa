/*
 * Drives in-app purchases the way the engine does, through GooglePurchaseManager's static entry
 * points. BillingClient answers for the store and a StandinServer for purchase validation. setUp
 * resets the shell's static state by reflection, starts the engine and the ad services, points
 * GameServices at the server and supplies user u1 before onApplicationStart, so every purchase is
 * tied to u1 until a test changes it. Results are read from engine calls with await, which idles
 * the main looper while it polls. One test covers catalogue, purchase and duplicate delivery; the
 * other covers failed queries still answering in order.
 */
package com.garsanex.android.xgen.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.garsanex.android.xgen.AndroidVideoAdvertisementManager;
import com.garsanex.android.xgen.XGenEngineStarter;
import com.jalnolix.gspaygoogle.GSPayGoogle;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.billing.PurchaseStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandinServer;
import testsupport.EngineLog;

/** In-app purchases (job 23) as the engine drives them through GooglePurchaseManager. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseManagerTest {
    private StandinServer server;
    private EngineLog engine;

    /**
     * Writes a static field, private or not, by reflection. The null target passed to set works
     * only for static fields.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // the shell keeps its state in statics: each test starts it as a new process would
        set(AndroidVideoAdvertisementManager.class, "mGiServices", null);
        set(AndroidVideoAdvertisementManager.class, "mAlreadyInit", false);
        set(GooglePurchaseManager.class, "mPay", null);
        set(GooglePurchaseManager.class, "mAsyncOperationInProgress", new AtomicBoolean(false));
        set(GooglePurchaseManager.class, "mTasks", new ConcurrentLinkedQueue<>());
        // Dropping the GameServices singleton makes the engine start below build a new one for
        // this test's server.
        GameServices.instance = null;
        server = new StandinServer();
        server.settings("main", "{}");
        new XGenEngineStarter(Robolectric.buildActivity(Activity.class).setup().get(), "key");
        AndroidVideoAdvertisementManager.initGIAds("island2", "aws-app", "aws-key", "", "none", "", "", false, false, false, false);
        GameServices.setServerUrl(server.url("main"));
        // u1 is the user id that the receipt and the validation request must carry later.
        AndroidVideoAdvertisementManager.provideExtraParams("u1", "DE", 3, false, true);
        // Marked before onApplicationStart, so await can see every purchase call the manager makes
        // from its start.
        engine = EngineLog.mark();
        GooglePurchaseManager.onApplicationStart();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Waits for the engine call, running the UI thread meanwhile; returns its arguments. */
    private String await(String call) throws Exception {
        // Engine calls are recorded as gplay.GooglePurchaseManager.name(args). The text between
        // the first '(' and the last character is returned, so onPurchaseFinished(1, {}, true)
        // yields "1, {}, true".
        String prefix = "gplay.GooglePurchaseManager." + call;
        // Gives up after ten seconds and reports every call seen.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String c : engine.calls())
                if (c.startsWith(prefix)) return c.substring(c.indexOf('(') + 1, c.length() - 1);
            // Idling the main looper by 20 ms each round lets posted billing callbacks and delayed
            // work run, and the sleep gives other threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        throw new AssertionError("no " + call + " in " + engine.calls());
    }

    @Test
    public void productsAndPurchasesReachTheEngine() throws Exception {
        // the store's catalogue: a product it does not have is left out
        BillingClient.sell("coins", "Coins", "1.99", "EUR");
        BillingClient.sell("gems", "Gems", "4.99", "EUR");
        // Request id 7 comes back as the last argument of onSkuInformationRecieved, which the
        // check below looks for at the end.
        GooglePurchaseManager.requestProductData(new String[] {"coins", "gems", "no_such_sku"}, 7);
        String products = await("onSkuInformationRecieved");
        assertTrue(products, products.endsWith("}], 7") && !products.contains("no_such_sku")
                && products.contains("\"mSku\":\"coins\"") && products.contains("\"mPriceString\":\"1.99\"")
                && products.contains("\"mSku\":\"gems\"") && products.contains("\"mPriceString\":\"4.99\""));

        // the stand-in store is not paid
        GooglePurchaseManager.buyItem("coins");
        // The prefix onPurchaseFinished(1 matches only a call whose first argument is 1, which
        // here comes with an empty receipt object.
        assertEquals("1, {}, true", await("onPurchaseFinished(1"));

        // paid by the test's own call, but the store does not have it: unavailable, the payment waits
        BillingClient.completeNextPurchase();
        // A fresh mark, so await cannot return the earlier onPurchaseFinished call.
        engine = EngineLog.mark();
        GooglePurchaseManager.buyItem("no_such_sku");
        assertEquals("1, {}, true", await("onPurchaseFinished"));

        // paid: validated by the server, kept in receipts.db, delivered
        GooglePurchaseManager.buyItem("gems");
        // Status 0 is the delivered result, and its second argument is the receipt JSON.
        String paid = await("onPurchaseFinished(0");
        // The arguments read "0, {...}, flag". Skipping the first three characters and cutting at
        // the last ", " leaves just the JSON object.
        JSONObject receipt = new JSONObject(paid.substring(3, paid.lastIndexOf(", ")));
        String token = receipt.getString("receipt");
        assertEquals("gems u1", receipt.getString("productId") + " " + receipt.getString("userId"));
        assertTrue(receipt.getString("orderId").startsWith("GPA."));
        assertEquals(token, receipt.getString("purchaseToken"));
        // The first request to the purchase endpoint validates this purchase, with user u1, store
        // gp and app island2.
        StandinServer.Request validation = server.requests("purchase").get(0);
        assertEquals("u1 gp island2", validation.params.get("user") + " " + validation.params.get("store") + " " + validation.params.get("app"));
        GSPayGoogle pay = (GSPayGoogle) GameServices.instance.getPay(false);
        // The pay layer records the token for u1 as consumed, so the item was delivered.
        assertEquals(PurchaseStatus.CONSUMED, pay.GetPurchaseStatusWithReceipt(token, "u1"));

        // reported again for another user: the server calls it DUPLICATE, it is not delivered twice
        AndroidVideoAdvertisementManager.provideExtraParams("u2", "DE", 3, false, true);
        engine = EngineLog.mark();
        // Feeds the same purchase back into the pay object as a store update with response code 0.
        pay.onPurchases(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase(receipt.toString(), "")));
        assertEquals("1, {}, true", await("onPurchaseFinished"));
        // The server was asked a second time, so the repeat was validated before being refused
        // rather than dropped locally.
        assertEquals(2, server.requests("purchase").size());
    }

    @Test
    public void aFailedProductQueryAnswersAndFreesTheQueue() throws Exception {
        // the store's service drops without a word: product queries fail
        ((GSPayGoogle) GameServices.instance.getPay(false)).billingClient.endConnection();
        GooglePurchaseManager.requestProductData(new String[] {"coins"}, 8);
        // Queued right behind the first request, so it can only be answered once the failed first
        // query frees the queue.
        GooglePurchaseManager.requestProductData(new String[] {"gems"}, 9);
        // A failed query still answers, with an empty list and its own request id.
        assertEquals("[], 8", await("onSkuInformationRecieved([], 8"));
        assertEquals("[], 9", await("onSkuInformationRecieved([], 9"));
    }
}
