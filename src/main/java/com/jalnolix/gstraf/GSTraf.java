package com.jalnolix.gstraf;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.GameServicesListener;
import com.jalnolix.gsservices.utils.Logger2;

/**
 * The traffic module that GameServices creates by reflection, inited with its app key and the
 * user id.
 */
public class GSTraf implements GameServicesListener {
    protected final GameServices services;
    protected String appKey, userId;

    public GSTraf(GameServices services) {
        this.services = services;
    }

    public void Init(String appKey, String userId) {
        Logger2.info("GSTraf: Init: " + appKey + " for user " + userId);
        this.appKey = appKey;
        this.userId = userId;
    }

    @Override public boolean IsInitialized() { return appKey != null; }

}
