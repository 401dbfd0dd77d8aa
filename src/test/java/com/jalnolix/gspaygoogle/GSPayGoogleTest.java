/*
 * Checks GSPayGoogle's purchase rules end to end. Each test loads server settings into a local
 * StandinServer, builds GameServices for user u1, creates the pay module through createPay and
 * waits until it is ready. Purchases then run through BillingClient, and the listener turns every
 * callback into one line in events, keeping each delivered purchase's raw JSON in delivered.
 * Asynchronous work is awaited by running the main looper until a condition holds. Results are
 * read from events, the server's recorded "purchase" requests, the GSServices log and
 * GetPurchaseStatusWithReceipt.
 */
package com.jalnolix.gspaygoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.billing.BillingListener;
import com.jalnolix.gsservices.billing.PurchaseError;
import com.jalnolix.gsservices.billing.PurchaseStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import standin.StandinServer;

/** The rules purchases rest on, with GSPayGoogle as GameServices.createPay() makes it (the job itself: GooglePurchaseManagerTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GSPayGoogleTest {
    /**
     * One short line per listener callback in call order, e.g. "delivered coins"; tests compare
     * the whole list, so any extra callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> delivered = new ArrayList<>();    // raw data of each delivered purchase
    private StandinServer server;
    private GameServices sdk;
    private GSPayGoogle pay;

    private final BillingListener listener = new BillingListener() {
        // Copying skus into a TreeSet sorts them, so the recorded line does not depend on the
        // set's iteration order.
        public void onSkusQueried(Set<String> skus) { events.add("queried " + new TreeSet<>(skus)); }
        // Only the error is recorded here, under the text "query failed".
        public void onConsumeFailed(PurchaseError error, String sku, Set<String> skus) { events.add("query failed " + error); }
        public void onPurchaseFailed(PurchaseError error, String sku, String receipt, String requestId, String payload, String rawData) {
            events.add("failed " + error + " " + sku);
        }
        public void onPurchaseSucceeded(String sku, int quantity, String receipt, String payload, String requestId, String rawData) {
            events.add("delivered " + sku);
            delivered.add(rawData);
        }
    };

    /**
     * Polls value every 20 ms while running the main looper, treating null and FALSE as not yet.
     * After 10 s it returns the last value as it is, so the caller's assertTrue or assertNotNull
     * is what reports the timeout.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T result;
        while (((result = value.call()) == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    /**
     * The order matters: settings and URLs are in place before init, settings are loaded before
     * createPay, and Init runs before waiting for the pay module's ready flag.
     */
    private void start(String settings) throws Exception {
        server.settings("main", settings);
        GameServices.setServerUrl(server.url("main"));
        GameServices.setFallbackUrl(server.url("main"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new GameServices(activity.getApplication(), "island2");
        sdk.setUserId("u1");
        sdk.init(activity);
        assertTrue(await(() -> sdk.isSettingsLoaded()));
        pay = (GSPayGoogle) sdk.createPay();
        pay.Init(activity, listener);
        assertTrue(await(() -> pay.stateListener.isReady()));
    }

    /** Products queried, then one bought with the store paying it (the test's own call). */
    private String buy(String sku) throws Exception {
        pay.RegisterProducts(new HashSet<>(Collections.singleton(sku)));
        pay.QueryRegisteredProducts();
        assertTrue(await(() -> pay.IsAvailable(sku)));
        // Set up before Purchase, so the purchase started on the next line is the one that gets
        // completed.
        BillingClient.completeNextPurchase();
        pay.Purchase(sku);
        // Waits for the first delivery, so buy returns only after the purchase has reached
        // onPurchaseSucceeded.
        assertNotNull(await(() -> delivered.isEmpty() ? null : delivered.get(0)));
        // The token read from the delivered raw JSON is the receipt that
        // GetPurchaseStatusWithReceipt takes.
        return new JSONObject(delivered.get(0)).getString("purchaseToken");
    }

    private void storeReports(String json) throws Exception {
        // Hands the module a purchase as if the store had reported it: response code 0 is
        // BillingClient's OK, and the signature is empty.
        pay.onPurchases(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase(json, "")));
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static GameServices instance, so each test builds a new one.
        GameServices.instance = null;
        GameServices.setLogging(true);
        server = new StandinServer();
        // Offers "coins" at 0.99 USD in BillingClient, so product queries for it can succeed.
        BillingClient.sell("coins", "Coins", "0.99", "USD");
    }

    @After
    public void tearDown() {
        GameServices.setLogging(false);
        server.close();
    }

    /**
     * Returns null until a matching message exists, which keeps await polling.
     */
    private static String logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSServices"))
            if (item.msg.contains(part)) return item.msg;
        return null;
    }

    @Test
    public void aConsumedPurchaseReportedAgainIsNeitherValidatedNorDelivered() throws Exception {
        start("{}");
        String token = buy("coins");
        assertEquals(PurchaseStatus.CONSUMED, pay.GetPurchaseStatusWithReceipt(token, "u1"));
        // the store's answer to the consumption is checked against the receipts database
        assertNotNull(await(() -> logged("successfully consumed valid purchase")));
        // The same raw JSON is reported again; it must add no validation request and no second
        // delivery.
        storeReports(delivered.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requests("purchase").size());
        assertEquals("[queried [coins], delivered coins]", events.toString());
    }

    @Test
    public void aReceiptTheStoreNeverSoldFailsValidation() throws Exception {
        start("{}");
        // A token that no purchase produced, reaching the module only through onPurchases.
        storeReports("{\"productId\":\"coins\",\"purchaseToken\":\"forged\",\"purchaseState\":0}");
        assertTrue(await(() -> events.size() == 1));
        assertEquals("[failed VERIFICATION_FAILED coins]", events.toString());
        assertEquals(PurchaseStatus.UNAVAILABLE, pay.GetPurchaseStatusWithReceipt("forged", "u1"));
    }

    @Test
    public void validationGivesUpAfterTheAttemptsLimit() throws Exception {
        start("{\"gspay_validation_attempts_max\":2}");
        // Every validation call answers 503. With the limit at 2, exactly two requests must be
        // made, and the purchase is still delivered and consumed.
        server.endpoint("purchase", request -> new StandinServer.Response(503, "busy"));
        String token = buy("coins");
        assertEquals(2, server.requests("purchase").size());
        assertEquals(PurchaseStatus.CONSUMED, pay.GetPurchaseStatusWithReceipt(token, "u1"));
    }

    @Test
    public void purchasesAreRefusedWhileDisabledByTheServer() throws Exception {
        start("{\"gspay_enabled\":0}");
        assertTrue(!pay.IsReady());
        pay.Purchase("coins");
        // idleFor advances the looper clock by one second, so a refusal posted with a delay still
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[failed DISABLED coins]", events.toString());
    }
}
