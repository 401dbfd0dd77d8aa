/*
 * Wraps one lazily created Google Analytics tracker. startSession creates it for a property ID and
 * sends a new-session screen view, and the other methods send events, screen views and purchase
 * hits through it. Every method catches and logs its exceptions, so calls made before startSession
 * end in a logged NullPointerException and send nothing.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AndroidGoogleAnalyticsManager {

    /**
     * Screen name set at session start and restored when a tracked screen closes.
     */
    private static final String DEFAULT_SCREEN_NAME = "mainScreen";
    private static final boolean mEnabled = true;

    private static Tracker sTracker;

    /**
     * Only the first call builds the tracker; later calls keep it even if they pass a different
     * property ID.
     */
    private static void createTracker(String propertyID){

        if (sTracker == null) {
            Activity activity = XGenEngineStarter.getActivity();
            GoogleAnalytics analytics =  GoogleAnalytics.getInstance(activity);
            analytics.setLocalDispatchPeriod(20);

            sTracker = analytics.newTracker(propertyID);
            sTracker.enableAdvertisingIdCollection(true);
        }

    }

    private static void debug(String message) {
    }

    public static void startSession(String propertyID) {
        try
        {
        debug("startSession");
        createTracker(propertyID);
        sTracker.setScreenName(DEFAULT_SCREEN_NAME);
        sTracker.send(new HitBuilders.AppViewBuilder()
                .setNewSession()
                .build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void sendEvent(String category, String action, String label, long value) {
        try
        {
            sTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The new name stays on the tracker, so later hits carry it until onTrackedScreenClosed resets
     * it.
     */
    public static void onTrackedScreenOpened(String screenName) {
        try
        {
            sTracker.setScreenName(screenName);
            sTracker.send(new HitBuilders.AppViewBuilder()
                    .build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only resets the screen name and sends no hit, so the next hit reports mainScreen.
     */
    public static void onTrackedScreenClosed() {
        try
        {
            sTracker.setScreenName(DEFAULT_SCREEN_NAME);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a transaction hit and then one item hit that share the transaction ID. The item's
     * price is the full revenue at quantity 1, with tax and shipping at zero, so revenue 4.99
     * gives a 4.99 transaction and one item priced 4.99.
     */
    public static void onPurchaseCompleted(String transactionId, String productName, String productSku, String currencyCode, double revenue) {
        try
        {
            debug("onPurchaseCompleted transactionId " + transactionId);
            sTracker.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(transactionId)
                    .setAffiliation("In-app Store")
                    .setRevenue(revenue)
                    .setTax(0)
                    .setShipping(0)
                    .setCurrencyCode(currencyCode)
                    .build());


            sTracker.send(new HitBuilders.ItemBuilder()
                    .setTransactionId(transactionId)
                    .setName(productName)
                    .setSku(productSku)
                    .setCategory("In-App Purchase")
                    .setPrice(revenue)
                    .setQuantity(1)
                    .setCurrencyCode(currencyCode)
                    .build());

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
