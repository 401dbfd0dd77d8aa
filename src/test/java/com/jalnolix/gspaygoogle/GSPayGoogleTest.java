package com.jalnolix.gspaygoogle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.billing.BillingListener;
import com.jalnolix.gsservices.billing.PurchaseError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class GSPayGoogleTest {
    private final List<String> events = new ArrayList<>();
    private GSPayGoogle pay;

    private final BillingListener listener = new BillingListener() {
        public void onSkusQueried(Set<String> skus) { events.add("queried " + new TreeSet<>(skus)); }
        public void onConsumeFailed(PurchaseError error, String sku, Set<String> skus) { events.add("query failed " + error); }
        public void onPurchaseFailed(PurchaseError error, String sku, String receipt, String requestId, String payload, String rawData) {
            events.add("failed " + error + " " + sku);
        }
        public void onPurchaseSucceeded(String sku, int quantity, String receipt, String payload, String requestId, String rawData) {
            events.add("succeeded " + sku + " " + receipt);
        }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() throws Exception {
        GameServices.instance = null;
        GameServices.setServerUrl("http://127.0.0.1:9/");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameServices sdk = new GameServices(activity.getApplication(), "test").init(activity);
        sdk.getDataStore().setUserId("u1");
        pay = (GSPayGoogle) sdk.createPay();
        pay.Init(activity, listener);
        idle();
    }

    @Test
    public void productsAreQueriedAndAnUnpaidFlowFails() {
        pay.RegisterProducts(new HashSet<>(Arrays.asList("coins", "gems")));
        assertEquals(true, pay.QueryRegisteredProducts());
        idle();
        assertEquals("[queried [coins, gems]]", events.toString());
        assertEquals("$0.99 0.99 USD $", pay.GetPriceWithCurrency("gems") + " " + pay.GetPriceAsDouble("gems")
                + " " + pay.GetCurrencyCode("gems") + " " + pay.GetCurrencyUnit("gems"));

        pay.Purchase("coins");
        idle();
        assertEquals("failed CANCELLED coins", events.get(1));
    }
}
