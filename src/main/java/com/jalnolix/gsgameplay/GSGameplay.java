/*
 * Builds a bonus manager and a payment manager at construction and routes GameServices callbacks
 * to them. Incoming bonuses go to the bonus manager. Internet coming back, settings updates and a
 * new user id each ask the payment manager to try sending its queue, while pause and resume hold
 * and release it. Init only stores the game key and activity, and IsInitialized turns true once
 * Init has given a non-null activity.
 */
package com.jalnolix.gsgameplay;

import android.app.Activity;

import com.jalnolix.gsgameplay.payments.GSPaymentManager;
import com.jalnolix.gsgameplay.schemabonus.SchemaBonusManager;
import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.GameServicesListener;
import com.jalnolix.gsservices.utils.Logger2;

/**
 * The gameplay module that GameServices creates by reflection: bonuses from remote config
 * (SchemaBonusManager) and the payments the game provides (GSPaymentManager).
 */
public class GSGameplay implements GameServicesListener {
    protected String gameKey;
    protected GameServices services;
    protected Activity activity;
    protected SchemaBonusManager bonusManager;
    protected GSPaymentManager paymentManager;

    public GSGameplay(GameServices services) {
        Logger2.info("Created gameplay service");
        // Must be set before the payment manager is built, because its constructor reads the saved
        // queue through GetServices.
        this.services = services;
        this.bonusManager = new SchemaBonusManager(this);
        this.paymentManager = new GSPaymentManager(this);
    }

    public void Init(String gameKey, Activity activity) {
        this.gameKey = gameKey;
        this.activity = activity;
    }

    public Activity GetActivity() { return activity; }

    public GameServices GetServices() { return services; }

    public GSPaymentManager GetPaymentManager() { return paymentManager; }

    @Override public boolean IsInitialized() { return activity != null; }

    @Override public void OnIncomingBonus(String bonus, String actionURL) { bonusManager.onIncomingBonus(bonus, actionURL); }

    @Override public void OnInternetAvailable() { paymentManager.trySend(); }

    @Override public void OnPause(Activity activity) { paymentManager.setPaused(true); }

    @Override public void OnResume(Activity activity) { paymentManager.setPaused(false); }

    @Override public void OnSettingsUpdated() { paymentManager.trySend(); }

    /**
     * The id itself is not passed on; trySend reads the user id from the data store, which is
     * expected to hold it by now.
     */
    @Override public void SetUserID(String userId) { paymentManager.trySend(); }
}
